/*
 * Builds an alert with install and later buttons. Install asks for the store page of
 * NEW_APP_PACKAGE through a market URI, and later just dismisses the dialog.
 */
package ru.galleza.application.app.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.galleza.application.R;

/**
 * Invites the user to move to the laboratory's new app, whose store page the install button
 * opens.
 */
public class NewAppDialogFragment extends AppCompatDialogFragment {

    /**
     * The package name the store URI points at; changing it changes which app page is opened.
     */
    public static final String NEW_APP_PACKAGE = "ru.galleza.newapp";

    public static NewAppDialogFragment newInstance() {
        return new NewAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scr_new_app_title)
                .setMessage(R.string.scr_new_app_message)
                .setPositiveButton(R.string.scr_new_app_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A market URI is handled only by a store app on the device. Without
                            // one, startActivity throws ActivityNotFoundException, which is
                            // swallowed, so the tap just closes the dialog with no message.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NEW_APP_PACKAGE)));
                        } catch (ActivityNotFoundException ignored) {
                            // No store application is available to open the page.
                        }
                    }
                })
                .setNegativeButton(R.string.scr_new_app_later, null)
                .create();
    }
}
