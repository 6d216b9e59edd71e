/*
 * Phone number field that adds a PhoneMaskedWatcher and requires its matches check to pass on top
 * of the non-empty check.
 */
package ru.galleza.application.customviews.validate;

import android.content.Context;
import android.util.AttributeSet;

import ru.galleza.application.utils.edit_mask.PhoneMaskedWatcher;

public class ValidatePhoneEditText extends ValidateEditText {

    PhoneMaskedWatcher phoneMaskedWatcher;

    public ValidatePhoneEditText(final Context context) {
        super(context);

        init();
    }

    public ValidatePhoneEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ValidatePhoneEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Created after the parent constructor has attached its own listener, so this watcher is
        // registered second.
        phoneMaskedWatcher = new PhoneMaskedWatcher(this);

        addTextChangedListener(phoneMaskedWatcher);
    }

    @Override
    public boolean validate() {
        boolean isValid = super.validate();

        // Empty text has already signalled and returned false; only non-empty text reaches the
        // watcher's matches check.
        if (isValid) {
            if (!phoneMaskedWatcher.matches()) {
                signal();

                isValid = false;
            }
        }

        return isValid;
    }
}
