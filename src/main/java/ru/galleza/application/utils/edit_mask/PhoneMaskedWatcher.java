/*
 * Picks a phone mask from what the user has typed, then hands the edit to the base watcher. The
 * default mode rewrites a leading 7, 8 or 3 into a "+" number and picks a +7 or a generic mask;
 * the other mode switches masks at four characters.
 */
package ru.galleza.application.utils.edit_mask;

import android.text.Editable;
import android.widget.EditText;

public class PhoneMaskedWatcher extends MaskedWatcher {

    boolean withoutPre = false;
    EditText edit;

    public PhoneMaskedWatcher(EditText view) {
        super("*#(###)###-##-##", view);

        this.edit = view;
    }

    public PhoneMaskedWatcher(EditText view, boolean withoutPre) {
        super("*#(###)###-##-##", view);

        this.edit = view;
        this.withoutPre = withoutPre;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (!withoutPre)
            format(text, s);
        else formatWithotPre(text,s);

        // Runs only after this text's mask has been chosen.
        super.afterTextChanged(s);
    }

    public boolean matches() {
        // For example, "+7(912)345-67-89" has 16 characters, the same as the +7 mask, so it
        // matches.
        return edit.getText().toString().length() == mMask.length();
    }

    private void formatWithotPre(String text, Editable s) {

        // At four or more characters, for example "(912", the full mask is used.
        if (text.length() >= 4)
            setmMask("(###) ###-##-##");
        else setmMask("(###");
    }

    private void format(String text, Editable s) {


        boolean resetCursor = false;
        // A leading 7, 8 or 3 gets a "+" prefix; a leading 8 is replaced by 7
        if (text.startsWith("7") || text.startsWith("8") || text.startsWith("3")) {
            // Detached so that setText below does not run this watcher again.
            edit.removeTextChangedListener(this);
            // For example, "8912" becomes "7912" and then "+7912".
            String newPrefixText = text.startsWith("8") ? (s.length() > 1 ? "7" + s.subSequence(1, s.length()) : "7") : text;
            newPrefixText = "+" + newPrefixText;
            edit.setText(newPrefixText);
            s.clear();
            s.append(newPrefixText);
            edit.addTextChangedListener(this);
            text = newPrefixText;
            resetCursor = true;
        }
        if (text.startsWith("+7")) {
            setmMask("*#(###)###-##-##");
        } else {
            setmMask("*## ### ### ## ##");
        }
        // The text was replaced, so the cursor goes to its end.
        if (resetCursor)
            edit.setSelection(text.length());
    }


}
