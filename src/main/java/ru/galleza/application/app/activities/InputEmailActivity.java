/*
 * Asks for a login that is either an email address or a phone number, checks it, and returns it to
 * the caller. Invalid input shows a short toast and keeps the screen open. Accepted input is put
 * in the "Login" extra and returned with RESULT_OK. Network events are received while resumed but
 * ignored.
 */
package ru.galleza.application.app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.utils.Common;

public class InputEmailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //by default only portrait mode for phones
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(null);

        final EditText txtLogin = (EditText) findViewById(R.id.inz);
        View btnEnter = findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = txtLogin.getText().toString();
                boolean validLogin = true;
                // Empty text is rejected first. An "@" after the first character sends the text to
                // email validation; anything else, including text that starts with "@", is checked
                // as a phone number.
                if (login.isEmpty()) {
                    Toast.makeText(InputEmailActivity.this, getString(R.string.please_enter_your_email_or_phone), Toast.LENGTH_SHORT).show();
                    validLogin = false;
                } else if (login.indexOf("@") > 0) {
                    if (!Common.isValidEmailAddress(login)) {
                        Toast.makeText(InputEmailActivity.this, getString(R.string.email_is_not_correct), Toast.LENGTH_SHORT).show();
                        validLogin = false;
                    }
                } else {
                    if (Common.isValidPhone(login)) {
                        // Every "+" is stripped from an accepted phone number, so "+15550100" is
                        // returned as "15550100".
                        login = login.replace("+", "");
                    } else {
                        Toast.makeText(InputEmailActivity.this, getString(R.string.email_or_phone_are_incorrect), Toast.LENGTH_SHORT).show();
                        validLogin = false;
                    }
                }

                // Only a login that passed its check is returned; otherwise the screen stays open
                // for another try.
                if (validLogin) {
                    Intent intent = new Intent();
                    intent.putExtra("Login", login);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        setToolbarShadow(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_input_email;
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

    /**
     * Left empty, so connectivity changes have no effect on this screen.
     */
    @Override
    public void onNetworkStateChange(boolean internetOn) {
    }
}
