/*
 * Shows a title and a web page, both passed in as arguments. The WebView stays hidden behind the
 * loading overlay until a page finishes loading. JavaScript is enabled, and the page opens zoomed
 * out to fit its width while pinch zoom stays available without on-screen buttons.
 */
package com.valrolia.mirubee;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Fragment_Web_View extends NewMainFragment {

    private WebView web_view;
    private String url;
    private String titol;

    public static Fragment_Web_View newInstance(String url, String titol) {

        Fragment_Web_View fragment = new Fragment_Web_View();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("titol", titol);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            titol = getArguments().getString("titol");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflate.inflate(R.layout.layout_web_view, container, false);

        LinearLayout r = (LinearLayout) v.findViewById(R.id.container_principal);
        iContainerPrincipalID = Utils.getNextIdVista();
        r.setId(iContainerPrincipalID);

        TextView tittleVista = (TextView) v.findViewById(R.id.tittle);
        tittleVista.setText(titol);

        // This overlay is closed only in onPageFinished below.
        openLoading();

        web_view = (WebView) v.findViewById(R.id.web_view);

        // GONE hides the WebView without keeping its space until the page is ready.
        web_view.setVisibility(View.GONE);

        web_view = (WebView) v.findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);

        web_view.loadUrl(url);
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setDisplayZoomControls(false);
        // A 1 percent initial scale, together with overview mode and the wide viewport below,
        // makes the page open zoomed out to fit the screen width.
        web_view.setInitialScale(1);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setUseWideViewPort(true);




        web_view.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished can run more than once, for example on redirects. When the
                // inherited IsVisible flag is false, the overlay is not closed here and the
                // WebView stays hidden.
                if (Fragment_Web_View.this.IsVisible) {
                    closeLoading();
                    web_view.setVisibility(View.VISIBLE);
                }
            }
        });



        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only writes a log line.
        Utils.Escriure("setListViewHeight on createView");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
