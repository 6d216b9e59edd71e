/*
 * Gates entry to MainActivity on acceptance of the user agreement. On create it initialises the
 * locale and Crashlytics and builds the same title bar and HTML text as the read-only agreement
 * screen. When Settings says the agreement no longer needs showing, it forwards straight to
 * MainActivity. Agreeing clears that setting and forwards; disagreeing asks for confirmation and
 * then closes without forwarding, leaving the setting unchanged.
 */
package ru.galleza.application.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.utils.LocaleUtils;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class AgreementActivity extends BaseActivity {

    /**
     * Set only by closeAgreement; onRestart uses it so that only an instance which has already
     * forwarded to MainActivity finishes itself.
     */
    private boolean started = false;

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_agreement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.v("tag_info", "start agreement screen");
        LocaleUtils.init(this);
        // Runs after super.onCreate, which has already created settings and inflated
        // activity_agreement, so the view lookups and the settings check below can rely on both.
        Fabric.with(this, new Crashlytics());

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        setToolbarShadow(View.VISIBLE);

        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
        titleTextView.setText(getString(R.string.user_agreement_title));

        TextView textView = (TextView) findViewById(R.id.agreement_text);
        textView.setTextColor(getResources().getColor(R.color.new_main_green_dark));
        textView.setText(Html.fromHtml(getString(R.string.agreement_html)));

        Button buttonDisagree = (Button) findViewById(R.id.disagree);
        buttonDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRejectDialog();
            }
        });

        Button buttonAgree = (Button) findViewById(R.id.agree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAgreement();
            }
        });

        // Users who already accepted pass straight through: the listeners above are attached, but
        // the activity finishes within this same onCreate call.
        if (!settings.getShowAgreement()) {
            closeAgreement();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Settings is re-created if missing before the flag is read, so the check below can run.
        if (settings == null) {
            settings = new Settings(this);
        }
        // Finishes only when the agreement is no longer required and this instance did the
        // forwarding itself.
        if (!settings.getShowAgreement() && started) {
            finish();
        }
    }

    @Override
    public void onNetworkStateChange(boolean isOnline) {

    }

    /**
     * The flag is stored before MainActivity starts, so a later launch of this screen forwards
     * immediately. The finish call removes this screen from the back stack, so back from
     * MainActivity does not return here.
     */
    public void closeAgreement() {
        started = true;
        settings.setShowAgreement(false);
        Intent intent = new Intent(AgreementActivity.this, MainActivity.class);
        startActivity(intent);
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

    private void showRejectDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back and outside touches leave it open. Only Cancel, which stays on
        // the agreement, or OK, which closes the screen without accepting, dismiss it.
        alertDialogBuilder
                .setMessage(getString(R.string.agrement_reject_message))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        // show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Drops the dialog's title area; the feature is requested before show() builds the dialog.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

}
