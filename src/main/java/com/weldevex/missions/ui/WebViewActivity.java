/*
 * Shows the page named by the url intent extra in a WebView and uses the title extra as the screen
 * title. The nested client renames the screen when a loading address contains terms.html or
 * privacy.html, and other addresses keep the current title.
 */
package com.weldevex.missions.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldevex.missions.R;

public class WebViewActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.activity_webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Matches by substring, so any address containing these names counts.
            if (url.contains("terms.html")) {
                setTitle(R.string.terms_and_conditions_capitalize);
            } else if (url.contains("privacy.html")) {
                setTitle(R.string.privacy_policy);
            }
        }
    }
}
