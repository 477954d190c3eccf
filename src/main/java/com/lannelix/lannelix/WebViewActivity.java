/*
 * Full-screen activity that shows the page named by the "url" intent extra in a WebView with
 * JavaScript enabled. Links clicked on the page also open inside this view.
 */
package com.lannelix.lannelix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Assumes the activity's theme provides an action bar; getSupportActionBar returns null
        // otherwise.
        getSupportActionBar().hide();
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                return false;
            }
        });
        Intent intent = getIntent();
        // Null when the caller did not put a "url" extra.
        String urlAddress = intent.getStringExtra("url");
        webView.loadUrl(urlAddress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
