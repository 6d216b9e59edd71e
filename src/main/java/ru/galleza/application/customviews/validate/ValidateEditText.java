/*
 * Edit text that counts as invalid when empty and, on failure, recolors a separate TextView named
 * by a layout attribute. Attributes are read at construction. The target view is looked up one
 * message-loop turn later, and its original color is saved then. validate calls signal, which sets
 * the signal color and a flag, and the next text edit restores the saved color and clears the
 * flag.
 */
package ru.galleza.application.customviews.validate;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.galleza.application.R;

public class ValidateEditText extends AppCompatEditText {
    private boolean validating = false;

    private View signalView;
    private int signalViewId;

    private int oldColor;
    private int signalColor;

    private static final int DEFAULT_SIGNAL_COLOR = R.color.validate_signal_color;

    public ValidateEditText(final Context context) {
        super(context);
    }

    public ValidateEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ValidateEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ValidateEditText, defStyle, 0);

        // Setup required views
        signalViewId = a.getResourceId(1, -1);

        final int signalColor = a.getResourceId(0, -1);

        a.recycle();

        if (signalColor != -1) {
            this.signalColor = getContext().getResources().getColor(signalColor);
        } else {
            this.signalColor = getContext().getResources().getColor(DEFAULT_SIGNAL_COLOR);
        }

        // Deferred because during construction the view has no parent, so getRootView would return
        // this view alone and the sibling could not be found.
        post(new Runnable() {
            @Override
            public void run() {
                initSignalView();
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // Only the first edit after a failed validation restores the color; later edits
                // see the flag cleared and do nothing.
                if (validating) {
                    validating = false;

                    if (signalView != null && signalView instanceof TextView) {
                        ((TextView) signalView).setTextColor(oldColor);
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
    }

    protected void signal() {
        validating = true;

        if (signalView != null && signalView instanceof TextView) {
            ((TextView) signalView).setTextColor(signalColor);
        }
    }

    public boolean validate() {

        // Whitespace counts as content: " " passes, while "" fails and triggers signal.
        final boolean isValid = !getText().toString().isEmpty();

        if (!isValid) {
            signal();
        }

        return isValid;
    }

    private void initSignalView() {
        // The null check limits the lookup to once, so oldColor is captured from the untouched
        // label before any signal recolors it.
        if (signalViewId != -1 && signalView == null) {
            signalView = getRootView().findViewById(signalViewId);

            if (signalView != null && signalView instanceof TextView) {
                oldColor = ((TextView) signalView).getCurrentTextColor();
            }
        }
    }
}
