/*
 * Text view whose validity is decided by a caller-supplied check and shown by switching its text
 * color. init reads an optional signal color and remembers the starting text color. validate runs
 * the check, then sets the signal color on failure or restores the starting color on success.
 */
package ru.galleza.application.customviews.validate;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.galleza.application.R;
import ru.galleza.application.customviews.StyledTextView;

public class ValidateTextView extends StyledTextView implements Validatable {

    private int oldColor;
    private int signalColor;

    private IOnValidate onValidate;

    @Override
    public void setOnValidate(IOnValidate onValidate) {
        this.onValidate = onValidate;
    }

    private static final int DEFAULT_SIGNAL_COLOR = R.color.validate_signal_color;

    public ValidateTextView(final Context context) {
        super(context);
        init(null, 0);
    }

    public ValidateTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ValidateTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(final AttributeSet attrs, final int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ValidateTextView, defStyle, 0);

        final int signalColor = a.getResourceId(0, -1);

        a.recycle();

        if (signalColor != -1) {
            this.signalColor = getContext().getResources().getColor(signalColor);
        } else {
            this.signalColor = getContext().getResources().getColor(DEFAULT_SIGNAL_COLOR);
        }

        // Captured after the superclass constructor has applied any text color from the layout, so
        // this is the color restored on success.
        this.oldColor = getCurrentTextColor();
    }

    @Override
    public void signal() {
        setTextColor(signalColor);
    }

    @Override
    public boolean validate() {
        // With no check set, the view always counts as valid and is reset to its original color.
        boolean isValid = true;
        if (onValidate != null) {
            isValid = onValidate.validate();
        }

        if (!isValid) {
            signal();
        } else {
            setTextColor(oldColor);
        }

        return isValid;
    }
}
