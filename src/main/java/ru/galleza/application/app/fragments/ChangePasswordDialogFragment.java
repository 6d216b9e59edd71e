/*
 * Asks for a confirmation code and a new password for the login given through setLogin, then
 * passes all three to an IChangePasswdCallback. When the dialog is shown, its button handlers are
 * replaced with view click listeners. A confirm with a password shorter than 5 or longer than 20
 * characters then only shows a toast and leaves the dialog open. A valid one calls the callback
 * and closes the dialog. The alertReady flag makes this replacement happen once per created
 * dialog.
 */
package ru.galleza.application.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.Serializable;

import ru.galleza.application.R;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.ShowPasswordListener;

public class ChangePasswordDialogFragment extends AppCompatDialogFragment {
    private EditText editTextCode;
    private EditText edittextPassword;
    private boolean alertReady;
    private String login;
    private ImageButton btnShowPassword;

    public void setLogin(String login){
        this.login = login;
    }

    public String getLogin(){
        return  login;
    }

    public static final String CB = "cb";
    /**
     * When null, a press on confirm passes the length check but neither calls anything nor closes
     * the dialog.
     */
    public IChangePasswdCallback callback;

    public IChangePasswdCallback getCallback() {
        return callback;
    }

    public void setCallback(IChangePasswdCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.confirm_change_passwd_layout,null);

        editTextCode = (EditText)v.findViewById(R.id.codeText);
        edittextPassword = (EditText)v.findViewById(R.id.passwordText);

        btnShowPassword = (ImageButton) v.findViewById(R.id.show_password);

        // The eye button toggles how the password field shows its text.
        btnShowPassword.setOnClickListener(new ShowPasswordListener(getContext(), edittextPassword, btnShowPassword));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(Common.getColoredHtmlString(R.string.change_passwd,getContext()))
                .setPositiveButton(Common.getColoredHtmlString(R.string.confirm, getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String code = editTextCode.getText().toString();
                        String password = edittextPassword.getText().toString();
                        if(callback!=null){
                            callback.onChange(code,password,getLogin());
                        }
                    }
                }).setNegativeButton(Common.getColoredHtmlString(R.string.dismiss, getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setView(v);
        // Reset each time a dialog is created, so a new dialog gets its handlers on its first show
        // even if an earlier one was shown.
        alertReady = false;
        final  AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Replace the button handlers so the dialog stays open when the password is invalid
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // onShow can fire again for the same dialog; the flag keeps the handlers from
                // being set twice.
                if (!alertReady) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String code = editTextCode.getText().toString();
                            String password = edittextPassword.getText().toString();

                            // Allowed lengths are 5 to 20 inclusive. For example, a 4-character
                            // password shows the restriction toast, and 5 or 20 characters go
                            // through.
                            if ((password.length() < 5)||(password.length() >20)){
                                Toast.makeText(getActivity(), R.string.passwd_restrictions_msg, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if(callback!=null){
                                callback.onChange(code,password,getLogin());
                                alertDialog.dismiss();
                            }

                        }
                    });
                    alertReady = true;
                }
            }
        });
        // The window resizes when the soft keyboard opens, so the input fields stay visible.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return alertDialog;
    }

    /**
     * Extends Serializable, so any implementation is itself a Serializable value.
     */
    public interface IChangePasswdCallback extends Serializable {
        void onChange(String code, String password, String login);
    }
}
