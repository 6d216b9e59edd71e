/*
 * Shows a dialog that runs fingerprint authentication through a FingerprintHelper and mirrors its
 * callbacks in an icon and a status line. onCreateView builds the helper with this fragment as its
 * FingerprintCallback, onResume starts a scan and onPause cancels it and removes pending UI
 * runnables from the shared Handler. Error and loading messages revert to the touch prompt after
 * ERROR_TIMEOUT_MILLIS. A successful match shows the recognized message, then after
 * SUCCESS_DELAY_MILLIS notifies the IFingerCallback given to setfCallback and dismisses the
 * dialog.
 */
package ru.galleza.application.app.fragments.finger;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.utils.FingerprintCallback;
import ru.galleza.application.utils.FingerprintHelper;

public class FingerprintDialogFragment extends AppCompatDialogFragment implements FingerprintCallback {

    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    /**
     * Restores the idle look: green text, the touch prompt and the default icon. It is posted
     * after errors and loading messages, and removed on success so it cannot overwrite the
     * recognized message.
     */
    private Runnable resetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            errorTextView.setTextColor(ContextCompat.getColor(GallezaApp.getContext(),
                    R.color.new_main_green_light));
            errorTextView.setText(
                    R.string.touch_sensor);
            icon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Created in onCreate, so it is bound to the thread that runs the lifecycle callbacks and its
     * runnables can update views directly.
     */
    private Handler handler;
    private ImageView icon;
    private TextView errorTextView;
    private Button cancelButton;
    private FingerprintHelper fingerprintHelper;
    /**
     * The cast throws ClassCastException if the fragment is attached to any activity other than
     * MainActivity.
     */
    private MainActivity activity;
    /**
     * May stay null, so successFingerprintRunnable checks it before calling.
     */
    private IFingerCallback fCallback;

    private Runnable successFingerprintDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // dismissAllowingStateLoss does not throw if the fragment's state was already saved by
            // the time this delayed runnable runs.
            dismissAllowingStateLoss();
        }
    };

    private  Runnable successFingerprintRunnable = new Runnable() {
        @Override
        public void run() {
            if(fCallback != null)
                fCallback.onFingerSuccess();
        }
    };

    public void setfCallback(IFingerCallback fCallback) {
        this.fCallback = fCallback;
    }

    public FingerprintDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppCompatAlertDialogStyle);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is added as an ordinary embedded fragment, so this
        // needs the fragment to be shown as a dialog.
        getDialog().setTitle(getString(R.string.app_name));
        final View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        icon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        errorTextView = (TextView) v.findViewById(R.id.fingerprint_status);
        // The helper is created here so that it already exists when onResume calls startAuth.
        fingerprintHelper = new FingerprintHelper(getContext(), this);
        icon.setImageResource(R.drawable.ic_fp_40px);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new scan starts on every resume, so coming back to the dialog listens for a finger
        // again.
        fingerprintHelper.startAuth();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan and drops the pending dismiss and reset so they cannot touch views while
        // paused; successFingerprintRunnable is not removed here, so a pending success
        // notification still runs.
        fingerprintHelper.cancel();
        handler.removeCallbacks(successFingerprintDismissRunnable);
        handler.removeCallbacks(resetErrorTextRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onAuthenticated(FingerprintManagerCompat.AuthenticationResult result) {
        // Drop any pending reset first, or it could replace the recognized message with the touch
        // prompt during the success delay.
        handler.removeCallbacks(resetErrorTextRunnable);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        errorTextView.setTextColor(ContextCompat.getColor(GallezaApp.getContext(),
                R.color.new_main_green_light));
        errorTextView.setText(
                R.string.fingerprint_recognized);
        // Both runnables use the same delay on the same Handler and are posted in this order, so
        // the callback runs before the dismiss.
        handler.postDelayed(successFingerprintRunnable, SUCCESS_DELAY_MILLIS);
        handler.postDelayed(successFingerprintDismissRunnable, SUCCESS_DELAY_MILLIS);
    }

    @Override
    public void onError(String error) {
        showError(error);
    }

    /**
     * Shows the loading text with the default icon and leaves the text colour unchanged; the
     * restarted reset timer brings back the prompt after 1600 ms.
     */
    @Override
    public void onLoading() {
        icon.setImageResource(R.drawable.ic_fp_40px);
        errorTextView.setText(
                R.string.fingerprint_sensor_loading);
        handler.removeCallbacks(resetErrorTextRunnable);
        handler.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Removing the earlier reset gives each new message its full timeout: an error at 0 ms
     * followed by another at 1000 ms resets at 2600 ms, not 1600 ms.
     */
    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        errorTextView.setText(error);
        errorTextView.setTextColor(ContextCompat.getColor(GallezaApp.getContext(),
                R.color.validate_signal_color));
        handler.removeCallbacks(resetErrorTextRunnable);
        handler.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

}
