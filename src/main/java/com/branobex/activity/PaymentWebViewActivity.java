/*
 * Shows payment HTML passed in the launching Intent and reports the outcome to the caller through
 * setResult. The WebView client watches each navigation: a URL containing the success address ends
 * the screen with "yes", and the back key ends it with "no". The result code is RESULT_OK in both
 * cases, so callers must read the "paymentReturns" extra rather than the code.
 */
package com.branobex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branobex.R;
import com.branobex.constants.GlobalURLs;

/**
 * Shows the pay page that hands over to the payment gateway, and returns "paymentReturns" "yes"
 * once the gateway lands on the shop's success page, or "no" when the user leaves.
 */
public class PaymentWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(GlobalURLs.payUSuccess)) {
                    finishWith("yes");
                    // Returning true stops the WebView from loading the success page itself.
                    return true;
                }
                return false;
            }
        });
        // The base URL lets relative links and scripts in the HTML resolve against the shop host.
        webView.loadDataWithBaseURL(GlobalURLs.hostName, getIntent().getStringExtra("paymentHtml"), "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        finishWith("no");
    }

    private void finishWith(String paymentReturns) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("paymentReturns", paymentReturns);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
