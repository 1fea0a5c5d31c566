/*
 * Fragment that shows a web page in a WebView, with the session token appended to the page
 * address. When created with count 7 it loads Constants.urlManualTraining plus the token instead
 * of the support page. In either case it sends a tracker event naming the page shown.
 */
package com.valrolia.mirubee;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrolia.Singleton.SingletonMirubee;

public class Feedback extends MainFragment {

    /**
     * Static, so the count from the most recent newInstance call is shared by all instances.
     * onCreateView reads this field rather than the argument bundle.
     */
    static int fragmentCount;
    private WebView webView;

    public static Feedback newInstance(int count) {
        fragmentCount = count;
        Feedback fragment = new Feedback();
        Bundle args = new Bundle();
        args.putInt(ARG_POS_FRAGMENT, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback, container, false);

        webView = (WebView) v.findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // JavaScript is enabled so that scripts on the loaded pages run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.requestFocus(View.FOCUS_DOWN);

        String tocken = SingletonMirubee.getInstance().tockenSession();
        String urlTocken = "https://home.vendor.example/support/" + tocken;

        if (fragmentCount == 7){
            ((MirubeeApplication) getActivity().getApplication()).sendTracker("Entrenador manual");
            urlTocken = Constants.urlManualTraining + tocken;
        }
        else
            ((MirubeeApplication) getActivity().getApplication()).sendTracker("Feedback");

        webView.loadUrl(urlTocken);

        return v;
    }



}
