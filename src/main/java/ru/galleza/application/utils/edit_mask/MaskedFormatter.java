/*
 * Walks the mask once and builds the output one mask position at a time, taking value characters
 * in order from a separate index. The value index advances only when a value character is used, or
 * when literals are expected in the value and one is skipped.
 */
package ru.galleza.application.utils.edit_mask;

import java.text.ParseException;

/**
 * Formats a value by a mask, in the manner of javax.swing.text.MaskFormatter (absent on Android).
 * Mask characters: '#' a digit, '*' any character; every other character is a literal.
 * An unfilled position gets the placeholder character. A value character that doesn't fit its
 * position throws ParseException with that character's offset in the value.
 */
public class MaskedFormatter {

    private final String mask;

    /**
     * When true, the value must carry the mask's literals at their places: with mask "##-##",
     * "12-34" gives "12-34". When false, "1234" gives "12-34".
     */
    private boolean valueContainsLiteralCharacters = true;

    private char placeholder = ' ';

    public MaskedFormatter(String mask) {
        this.mask = mask;
    }

    public void setValueContainsLiteralCharacters(boolean containsLiteralChars) {
        this.valueContainsLiteralCharacters = containsLiteralChars;
    }

    public void setPlaceholderCharacter(char placeholder) {
        this.placeholder = placeholder;
    }

    public String valueToString(Object value) throws ParseException {
        String text = value == null ? "" : value.toString();
        StringBuilder result = new StringBuilder();
        int index = 0;
        // Only the mask's length drives the loop, so value characters past the last mask position
        // are dropped: with literals off, "12345" gives "12-34".
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            boolean inText = index < text.length();
            char c = inText ? text.charAt(index) : 0;
            if (m != '#' && m != '*') {
                result.append(m);
                if (valueContainsLiteralCharacters) {
                    // A literal at the end of the value is allowed to be missing, but a wrong one
                    // fails. For example, "12x34" throws at offset 2.
                    if (inText && c != m) {
                        throw new ParseException("Invalid character: " + c, index);
                    }
                    // Steps past the literal even when the value has run out. With '_' as
                    // placeholder, "12" gives "12-__".
                    index++;
                }
            } else if (!inText) {
                result.append(placeholder);
                index++;
            } else if (m == '*' || Character.isDigit(c)) {
                result.append(c);
                index++;
            } else {
                // A letter under '#' fails with its offset in the value, not in the mask.
                throw new ParseException("Invalid character: " + c, index);
            }
        }
        return result.toString();
    }
}
