/*
 * TextView that treats the text it receives as HTML and converts it to styled text before display.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view which parse html by default
 */

public class HtmlTextView extends android.widget.TextView {

    public HtmlTextView(Context context) {
        super(context, null, 0);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(Html.fromHtml(text.toString()), type);
    }
}
