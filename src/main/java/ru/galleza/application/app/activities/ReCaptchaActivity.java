/*
 * Loads the server's reCAPTCHA page in a full-screen WebView with JavaScript on and checks every
 * URL it goes to. The first URL carrying the token ends the activity with RESULT_OK.
 */
package ru.galleza.application.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.galleza.application.services.http.ApiHosts;

/**
 * Shows the reCAPTCHA page of the server. The page ends by going to a URL that carries
 * "recaptcha-token=<token>"; the token goes back as RECAPTCHA_RESULT, with the CAPTCHA_TYPE the
 * caller gave.
 */
public class ReCaptchaActivity extends AppCompatActivity {

    private static final String TOKEN_KEY = "recaptcha-token=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrl(url);
            }

            // onPageStarted catches URLs that do not pass through shouldOverrideUrlLoading, such
            // as some redirects. Its return value is not needed here.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                onUrl(url);
            }
        });
        webView.loadUrl(ApiHosts.host("https://www.google.com") + "/recaptcha/page");
    }

    private boolean onUrl(String url) {
        int start = url.indexOf(TOKEN_KEY);
        // isFinishing stops a second result: once the token has been sent, a later callback for
        // the same URL does nothing and the load goes on.
        if (start < 0 || isFinishing())
            return false;
        // Takes the text after the key up to the next '&' and URL-decodes it. For
        // "...?recaptcha-token=ab%2Bc&x=1" the token is "ab+c".
        String token = Uri.decode(url.substring(start + TOKEN_KEY.length()).split("&")[0]);
        Intent data = new Intent();
        data.putExtra("RECAPTCHA_RESULT", token);
        data.putExtra("CAPTCHA_TYPE", getIntent().getStringExtra("CAPTCHA_TYPE"));
        setResult(RESULT_OK, data);
        finish();
        return true;
    }
}
