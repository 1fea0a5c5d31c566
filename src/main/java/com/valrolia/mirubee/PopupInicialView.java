/*
 * Shows a web page full-screen in a dialog, loading the URL given to newInstance. Navigation stays
 * on that page: any other link opens in an external browser while the web view reloads the
 * original URL. Either of two close images dismisses the dialog.
 */
package com.valrolia.mirubee;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class PopupInicialView extends DialogFragment {
	private String urlWeb = null;

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}
	
	public static PopupInicialView newInstance(String url) {
		PopupInicialView f = new PopupInicialView();
		// The URL travels in the arguments bundle, so onCreate reads it back when the dialog is
		// recreated.
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Light_Panel);
		if (getArguments() != null) {
			this.urlWeb = getArguments().getString("url");
		}

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
				
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MirubeeApplication) getActivity().getApplication())
		.sendTracker("PopUp inicial");
		

		View v = inflater.inflate(R.layout.popup_inicial_view, container,
				false);
		
		WebView wv = (WebView) v.findViewById(R.id.webViewPopup);
		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
		// An initial scale of 1, together with overview mode and a wide viewport, makes the page
		// zoom out to fit the dialog's width.
		wv.setInitialScale(1);
		
		WebSettings webSettings = wv.getSettings();	
		wv.getSettings().setJavaScriptEnabled(true);			
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);			
		wv.setScrollBarStyle(wv.SCROLLBARS_OUTSIDE_OVERLAY);
		
		
		
		wv.setWebViewClient(new WebViewClient() {
			
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {					
				}
	 
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {					
					
				// Links other than the popup page open in the external browser
				if (!url.equals(urlWeb)){
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
						// Reloading urlWeb keeps the popup page displayed, and returning true
						// tells the web view not to follow the link itself.
						view.loadUrl(urlWeb);
						
						return true;
				}else{					
						// Because true is returned, the popup URL itself has to be loaded here
						// explicitly.
						view.loadUrl(url);
						
					return true;
					}
	            }

				
				@Override
				public void onPageFinished(WebView view, String url) {					
				}			
	    	 });
	     // The client is set before this load, so link taps and redirects from the first page
	     // already go through it.
	     wv.loadUrl(this.urlWeb);
	    ((ImageView)v.findViewById(R.id.img_close)). setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupInicialView.this.dismiss();
				
			}
		});
	    ((ImageView)v.findViewById(R.id.img_close_background)). setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This second close target behaves the same as img_close.
				PopupInicialView.this.dismiss();
				
			}
		});
	    
		return v;
	}
	
}
