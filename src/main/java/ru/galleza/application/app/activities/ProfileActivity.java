/*
 * Hosts ProfileFragment in root_content. Back closes the activity and network changes are ignored.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;

import ru.galleza.application.R;
import ru.galleza.application.app.fragments.ProfileFragment;

/**
 * Hosts the profile screen.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the restored
        // fragment is already there and a second add would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_content, ProfileFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected int provideScreenLayout() {
        return 0;
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
