package com.ralmevex.me.home.automation.pad;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the gateway's web server over the tabs. MainActivity's Back pops it.
 */
public class WebActivity extends Fragment {
    private static final String KEY_URL = "url";

    public static WebActivity newInstance(String url) {
        WebActivity f = new WebActivity();
        Bundle b = new Bundle();
        b.putString(KEY_URL, url);
        // Kept in the arguments, so the URL survives the fragment being recreated through its
        // no-argument constructor.
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this view; the gateway asks for the same account as NetworkManager's client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // User "admin" for any host and realm, with the password NetworkManager holds when
                // the request comes.
                handler.proceed("admin", NetworkManager.password);
            }
        });
        // Arguments exist only when the fragment was made through newInstance.
        webView.loadUrl(getArguments().getString(KEY_URL));
        return webView;
    }
}
