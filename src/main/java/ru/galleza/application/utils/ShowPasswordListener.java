/*
 * Click handler that switches a password EditText between masked and plain text and swaps the eye
 * icon to match, keeping the current mode in showPassword. onClick flips the mode and applies it.
 * setShowPassword only changes the flag, and updateState then applies that flag to the field and
 * icon without flipping it.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ru.galleza.application.R;

public class ShowPasswordListener implements View.OnClickListener {
	private Context context;
	private EditText txtPassword;
	private ImageView btnShowPassword;
	private boolean showPassword = false;
	public ShowPasswordListener(Context context, EditText txtPassword, ImageView btnShowPassword){
		this.context = context;
		this.txtPassword = txtPassword;
		this.btnShowPassword = btnShowPassword;
	}

	@Override
	public void onClick(View v) {
		// Each branch changes the transformation, puts the cursor back after the last character,
		// and sets the icon. The off icon marks the masked state in both onClick and updateState.
		if (showPassword){
			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			txtPassword.setSelection(txtPassword.getText().length());
			btnShowPassword.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp));
			showPassword = false;
		}else {
			txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			txtPassword.setSelection(txtPassword.getText().length());
			btnShowPassword.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_visibility_black_24dp));
			showPassword = true;
		}

	}

	public boolean isShowPassword() {
		return showPassword;
	}

	public void setShowPassword(boolean showPassword) {
		this.showPassword = showPassword;
	}

	public void updateState(){
		if (showPassword){
			txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			txtPassword.setSelection(txtPassword.getText().length());
			btnShowPassword.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_visibility_black_24dp));
		}else {
			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			txtPassword.setSelection(txtPassword.getText().length());
			btnShowPassword.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp));
		}

	}
}
