/*
 * Collects a new four-digit PIN twice on one keypad and stores it only when both entries match.
 * Taps fill pinCode1 and then pinCode2, each shown in its own PinView, and each row has a full
 * clear button and a backspace button whose visibility follows that row's length. A match saves
 * the PIN and closes the screen through the back action. A mismatch shows an error and empties
 * only the second row.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.customviews.FingerKeypadView;
import ru.galleza.application.customviews.PinView;
import ru.galleza.application.utils.Settings;

public class PinRegistrationFragment extends AbstractAppFragment {
    Settings settings;
    /**
     * First entry; the second row cannot receive digits until this holds four.
     */
    private String pinCode1 = "";
    private String pinCode2 = "";
    private FingerKeypadView keypad;
    private PinView pin1;
    private PinView pin2;
    private Button clearCode1Button;
    private Button clearCode2Button;
    private ImageButton clearDotCode1Button;
    private ImageButton clearDotCode2Button;

    public static Fragment newInstance() {
        return new PinRegistrationFragment();
    }

    /**
     * The pinCode2 branch comes before the pinCode1 branch on purpose. If their order were
     * swapped, the tap that completes pinCode1 would also pass the second check and add the same
     * digit to pinCode2. Once both rows are full, taps change nothing.
     */
    private View.OnClickListener numListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (pinCode1.length() == 4 && pinCode2.length() < 4) {
                pinCode2 = pinCode2 + v.getTag().toString();
                pin2.colorDots(pinCode2.length());
                if (pinCode2.length() == 4) {
                    if (pinCode1.equals(pinCode2)) {
                        validate();
                    } else {
                        errorPin();
                    }
                }
            }
            if (pinCode1.length() < 4) {
                pinCode1 = pinCode1 + v.getTag().toString();
                pin1.colorDots(pinCode1.length());
                if (pinCode1.length() == 4) {
                    // Redraws the second row when the first is complete, so it shows as empty and
                    // ready for input.
                    pin2.colorDots(pinCode2.length());
                }
            }
            setCurrentDot();
            handleButtonsVisibility();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fingerprint_registration_form, container, false);
        settings = new Settings(getActivity());
        keypad = (FingerKeypadView) view.findViewById(R.id.keypad);
        keypad.setViewMode(FingerKeypadView.KeypadViewMode.REGISTER_MODE);
        keypad.setNumsListener(numListener);

        pin1 = (PinView) view.findViewById(R.id.dots1);
        pin2 = (PinView) view.findViewById(R.id.dots2);

        // Clearing the first row also empties the second, because a confirmation means nothing
        // without the code it confirms.
        clearCode1Button = (Button) view.findViewById(R.id.code1_button1);
        clearCode1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinCode1 = "";
                pin1.clearDots();
                pinCode2 = "";
                pin2.clearDots();
                setCurrentDot();
                handleButtonsVisibility();
            }
        });


        // Backspace on the first row only shows for 1 to 3 digits, when the second row is still
        // empty, so removing a digit here never leaves a confirmation behind.
        clearDotCode1Button = (ImageButton) view.findViewById(R.id.code1_button2);
        clearDotCode1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinCode1.length() > 0) {
                    pinCode1 = pinCode1.substring(0, pinCode1.length() - 1);
                    pin1.colorDot(pinCode1.length());
                    setCurrentDot();
                    handleButtonsVisibility();
                }
            }
        });
        clearCode2Button = (Button) view.findViewById(R.id.code2_button1);
        clearCode2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinCode2 = "";
                pin2.clearDots();
                setCurrentDot();
                handleButtonsVisibility();
            }
        });


        clearDotCode2Button = (ImageButton) view.findViewById(R.id.code2_button2);
        clearDotCode2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinCode2.length() > 0) {
                    pinCode2 = pinCode2.substring(0, pinCode2.length() - 1);
                    pin2.colorDot(pinCode2.length());
                    setCurrentDot();
                    handleButtonsVisibility();
                }
            }
        });

        handleButtonsVisibility();
        pin1.colorDots(pinCode1.length());
        ((BaseActivity) getActivity()).setToolbarShadow(0);
        return view;
    }

    public void clearVisibility(String str, View v) {
        if (str.length() == 4) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public void clearDotVisibility(String str, View v) {
        if (str.length() < 4 && str.length() > 0) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same rules to each row: full clear button at exactly four digits, backspace for
     * one to three.
     */
    public void handleButtonsVisibility() {
        if (pinCode1 != null && clearCode1Button != null)
            clearVisibility(pinCode1, clearCode1Button);
        if (pinCode1 != null && clearDotCode1Button != null)
            clearDotVisibility(pinCode1, clearDotCode1Button);
        if (pinCode2 != null && clearCode2Button != null)
            clearVisibility(pinCode2, clearCode2Button);
        if (pinCode2 != null && clearDotCode2Button != null)
            clearDotVisibility(pinCode2, clearDotCode2Button);
    }

    /**
     * Moves the current-dot marker to whichever row takes the next digit and clears it in the
     * other row. When both rows hold four digits, neither branch runs and the markers stay as they
     * are.
     */
    public void setCurrentDot() {
        if (pinCode1.length() < 4) {
            pin1.colorCurrent(pinCode1.length());
            pin2.clearCurrent(pinCode2.length());
        }
        if (pinCode1.length() == 4 && pinCode2.length() < 4) {
            pin2.colorCurrent(pinCode2.length());
            pin1.clearCurrent(pinCode1.length());
        }
    }

    private void validate() {
        // The length check repeats what the caller already ensures, since validate is only reached
        // after both rows hold four equal digits.
        if (pinCode1.length() == 4) {
            savePin(pinCode1);
            getActivity().onBackPressed();
        }
    }

    private void savePin(String pin) {
        GallezaApp.getUserDataManager().storePin(pin);
    }

    /**
     * Keeps pinCode1, so after a mismatch the user only re-enters the confirmation; the listener
     * then moves the marker back to the second row.
     */
    private void errorPin() {
        InfoDialogFragment.newInstance(getString(R.string.code_repeat_error), true)
                .show(getChildFragmentManager(), "PinCodeDialogFragment");
        pinCode2 = "";
        pin2.clearDots();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
