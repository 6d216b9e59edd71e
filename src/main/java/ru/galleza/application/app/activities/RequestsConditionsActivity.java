/*
 * Renders the HTML passed in the conditions extra in a WebView under the conditions title. Back
 * finishes the activity and network state is ignored.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;
import android.webkit.WebView;

import ru.galleza.application.R;

/**
 * Shows the conditions of a doctor's visit, the HTML page given in the "conditions" extra.
 */
public class RequestsConditionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scr_conditions_title);
        WebView webView = (WebView) findViewById(R.id.conditions_web_view);
        // With a null base URL the page is loaded against about:blank, so relative links in the
        // HTML have no server to resolve against.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("conditions"), "text/html", "utf-8", null);
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_requests_conditions;
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
