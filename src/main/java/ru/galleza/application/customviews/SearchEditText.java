/*
 * Edit text that reports the back key to an optional callback before the input method handles it.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchEditText extends EditText {

    private OnHideCallback callback;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnHideCallback getCallback() {
        return callback;
    }

    public void setCallback(OnHideCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Back is caught in onKeyPreIme because the input method would otherwise see it first
        // while the keyboard is shown. The action is not checked, so key down and key up both
        // reach the callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (callback != null) {
                callback.onBackPressed();
            }
        }
        // Returning false leaves the event to the input method and normal handling, so default
        // back behaviour still runs.
        return false;

    }

    public interface OnHideCallback {
        void onBackPressed();
    }
}
