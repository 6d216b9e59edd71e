// Stand-in for StickyScrollViewItems' StickyScrollView (not served): a plain ScrollView. The app
// subclass reads the private field redirectTouchesToStickyView by reflection; with no sticky
// header here it stays false.
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StickyScrollView extends ScrollView {

    /**
     * Always false here; the library sets it when a touch starts on the stuck view.
     */
    private boolean redirectTouchesToStickyView;

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
