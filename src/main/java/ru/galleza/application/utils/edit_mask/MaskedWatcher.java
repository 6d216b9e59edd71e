/*
 * Reformats edited text against a mask as a TextWatcher: after each change it runs the text
 * through MaskedFormatter with a placeholder character, cuts the result at the first unfilled slot
 * and at a trailing mask literal, applies postFormat, and writes it back. The last masked result
 * is remembered so the watcher's own write-back is skipped. When bound to a view, it detaches
 * itself while replacing the text.
 */
package ru.galleza.application.utils.edit_mask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;

public class MaskedWatcher implements TextWatcher {

    private boolean isEditText;
    private TextView edit;
    protected String mMask;

    /**
     * Last text this watcher produced; afterTextChanged returns early when the edited text equals
     * it, which ends the re-entry caused by its own replace.
     */
    String mResultInMask = "";

    String mResultInRaw = "";

    public MaskedWatcher(String mMask) {
        isEditText = false;
        this.mMask = mMask;
    }

    public MaskedWatcher(String mMask, EditText edit) {
        this.isEditText = true;
        this.mMask = mMask;
        this.edit = edit;
    }

    public MaskedWatcher(String mask, TextView edit) {
        this.isEditText = false;
        mMask = mask;
        this.edit = edit;
    }

    /**
     * Maskを変更する
     *
     * @param mMask
     */
    public void setmMask( String mMask ) {
        this.mMask = mMask;
    }

    /**
     * Scans the mask from the index equal to the length of src, skipping spaces, and returns the
     * first other mask character. It returns 0 for null src or when the scan runs past the mask
     * end; for example, mask "(999)" with empty src gives '('.
     */
    public char getNextMaskChar(CharSequence src) {
        char result = 0;
        if (src == null) {
            return result;
        }
        int i = src.length();

        while (true) {
            try {
                if (mMask.charAt(i) != ' ') {
                    result = mMask.charAt(i);
                    break;
                }
                i++;
            } catch (IndexOutOfBoundsException ex) {
                result = 0;
                break;
            }
        }
        return result;
    }

    @Override
    public void beforeTextChanged( CharSequence s, final int start, int count, int after ) {

    }

    @Override
    public void onTextChanged( CharSequence s, final int start, int before, int count ) {

    }

    @Override
    public void afterTextChanged( Editable s ) {
        String mask = mMask;
        String value = s.toString();

        if (value.equals(mResultInMask)) {
            return;
        }

        // Marks unfilled mask positions so that indexOf below can find where the typed input ends.
        char placeHolder = (char) 1;

        MaskedFormatter f = null;
        try {
            f = new MaskedFormatter(mask);
            f.setValueContainsLiteralCharacters(false);
            f.setPlaceholderCharacter(placeHolder);
            value = f.valueToString(value);

            try {
                // With no placeholder present, indexOf gives -1 and substring throws; the catch
                // then keeps the whole formatted value.
                value = value.substring(0, value.indexOf(placeHolder));
                // drop the trailing character if it is a literal
                // of the mask at that position
                char lastChar = value.charAt(value.length() - 1);
                if (lastChar == mask.charAt(value.length() - 1)) {
                    value = value.substring(0, value.length() - 1);
                }
            } catch (Exception ignored) {
            }
            value = postFormat(value);
            mResultInMask = value;
            if (edit == null) {
                s.replace(0, s.length(), value);
                return;
            }
            // Detached so that setText does not fire this watcher again mid-update.
            this.edit.removeTextChangedListener(this);
            s.replace(0, s.length(), value);
            edit.setText(s);
            if (isEditText) {
                ((EditText) edit).setSelection(s.length());
            }
            this.edit.addTextChangedListener(this);

        } catch (ParseException e) {
            // Drops the character at the reported error offset; the replace then triggers
            // afterTextChanged again on the shorter text.
            value = removeCharAt(value, e.getErrorOffset());
            s.replace(0, s.length(), value);
        }
    }

    /**
     * Subclass hook applied before the result is stored and written; returns the value unchanged
     * by default.
     */
    protected String postFormat( String value ) {
        return value;
    }

    /**
     * Expects pos in 0 to length minus 1; "abc" with pos 1 gives "ac".
     */
    public static String removeCharAt( String s, int pos ) {
        StringBuffer buf = new StringBuffer(s.length() - 1);
        buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
        return buf.toString();
    }
}
