/*
 * Shows the preorder terms as a fixed layout under its own title. Nothing else is loaded, network
 * changes are ignored and back simply finishes the activity.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;

import ru.galleza.application.R;

/**
 * Shows the terms of a preorder.
 */
public class PreorderTermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scr_preorder_terms_title);
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_preorder_terms;
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
