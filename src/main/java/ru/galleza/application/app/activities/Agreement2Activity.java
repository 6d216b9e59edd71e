/*
 * Shows the user agreement as a read-only screen whose only action closes it.
 * BaseActivity.onCreate inflates activity_agreement2 into the shared root, then this class fills a
 * custom action-bar title and the HTML agreement text. Back, the home item and the agree button
 * all just finish the activity. The event bus subscription lives only between onResume and
 * onPause.
 */
package ru.galleza.application.app.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;

public class Agreement2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views used here already exist because super.onCreate inflated provideScreenLayout's
        // layout and installed the toolbar as the support action bar.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.setDisplayShowTitleEnabled(false);
        // The mask makes this call clear only the custom-view flag, which the next line sets again
        // now that title display is off.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
        titleTextView.setText(getString(R.string.user_agreement_title));

        TextView textView = (TextView) findViewById(R.id.agreement_text);
        textView.setTextColor(getResources().getColor(R.color.new_main_green_dark));
        textView.setText(Html.fromHtml(getString(R.string.agreement_html)));

        Button buttonAgree = (Button) findViewById(R.id.agree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Overrides the GONE state that BaseActivity gives the shadow while initialising the
        // toolbar.
        setToolbarShadow(View.VISIBLE);
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_agreement2;
    }

    @Override
    public void onNetworkStateChange(boolean isOnline) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Finishes directly, skipping BaseActivity's fragment pop and press-again-to-exit check.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GallezaApp.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GallezaApp.getEventBus().unregister(this);
    }
}
