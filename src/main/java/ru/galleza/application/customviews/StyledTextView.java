/*
 * TextView that applies a custom typeface named in XML through the StyledTextView styleable, loads
 * it through FontsFactory, and can switch fonts later with setFont. Only the constructors that
 * take attributes read the font and apply the single-line adjustment. The context-only constructor
 * does neither.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.galleza.application.R;
import ru.galleza.application.utils.FontsFactory;

public class StyledTextView extends TextView {

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFonts(context, attrs);
        init();
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFonts(context, attrs);
        init();
    }

    private void initFonts(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledTextView, 0, 0);
        // Index 0 is the first attribute of the styleable. A missing or empty name keeps the
        // default typeface.
        String fontName = a.getString(0);
        if (fontName != null && fontName.length() > 0) {
            Typeface myTypeface = FontsFactory.getFont(context, fontName);
            setTypeface(myTypeface);
        }
    }

    public void setFont(String fontName){
        Typeface myTypeface = FontsFactory.getFont(getContext(), fontName);
        setTypeface(myTypeface);
    }

    private void init() {
        // getMaxLines exists from API 16 on. A view limited to one line is switched into
        // single-line mode there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getMaxLines() == 1) {
            this.setSingleLine(true);
        }
    }
}
