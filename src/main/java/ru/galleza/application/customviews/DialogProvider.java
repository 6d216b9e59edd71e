/*
 * Static helpers that build a non-cancelable progress dialog and show InfoDialogFragment prompts
 * for logging in, choosing an office and the no-owner case. The login and office prompts save the
 * preorder guid in TemporaryValues and then send a broadcast with a fixed action string. Every
 * show method does nothing when fragmentManager is null.
 */
package ru.galleza.application.customviews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.fragments.InfoDialogFragment;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.TemporaryValues;

public class DialogProvider {

    public static final String NO_OWNER_FRAGMENT = "NoOwnerFragment";

    public static ProgressDialog initProgressDialog(Activity activity, int labelId, final int textId) {
        // The keep-screen-on flag is added before the dialog is built, even if building fails, and
        // it is not cleared here.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ProgressDialog progressDialog = null;
        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle((Common.getColoredHtmlString(labelId, GallezaApp.getContext())));
            progressDialog.setMessage((Common.getColoredHtmlString(textId, GallezaApp.getContext())));
            progressDialog.setCancelable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns null if the constructor throws, or a partly set up dialog if a later setter
        // throws.
        return progressDialog;
    }

    public static void showAuthDialog(FragmentManager fragmentManager, final String bucket_guid)
    {
        if (fragmentManager != null) {
            // The login prompt uses the tag "ChooseOfficeDialog", the same tag as
            // showGetOfficeDialog.
            InfoDialogFragment.newInstance(R.string.auth_text_dialog, R.string.auth_button, R.string.cancel, false, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guid is saved before the broadcast goes out, so it is already set when
                    // the broadcast is received.
                    TemporaryValues.setPreorderBucket(bucket_guid);
                    Intent intent = new Intent("ru.galleza.application.NeedLoginOrLogout");
                    GallezaApp.getContext().sendBroadcast(intent);
                }
            }).show(fragmentManager, "ChooseOfficeDialog");
        }
    }

    public static void showNoOwnerDialog(final FragmentManager fragmentManager, final View.OnClickListener addCB)
    {
        if (fragmentManager != null) {
            InfoDialogFragment.newInstance(R.string.no_owner_text_dialog, R.string.no_owner_button, R.string.cancel, false, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCB.onClick(v);
                    // After addCB runs, the dialog finds itself by the tag it was shown with and
                    // dismisses itself; addCB must not be null.
                    Fragment f = fragmentManager.findFragmentByTag(NO_OWNER_FRAGMENT);
                    if(f != null && f instanceof DialogFragment)
                        ((DialogFragment)f).dismiss();
                }
            }).show(fragmentManager, NO_OWNER_FRAGMENT);
        }
    }

    public static void showGetOfficeDialog(FragmentManager fragmentManager, final String bucket_guid) {
        if (fragmentManager != null) {
            InfoDialogFragment.newInstance(R.string.choose_office_text, R.string.choose_office_button, R.string.cancel, false, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemporaryValues.setPreorderBucket(bucket_guid);
                    Intent intent = new Intent("ru.galleza.application.NeedChangeOffice");
                    GallezaApp.getContext().sendBroadcast(intent);
                }
            }).show(fragmentManager, "ChooseOfficeDialog");
        }
    }
}
