/*
 * Each touch event is first shown to the optional listener, whose return value is ignored. Then
 * the pressed flag is updated and the event is dispatched normally.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that passes every dispatched touch event to a listener and tracks whether it is being touched
 */

public class TouchableFrameLayout extends FrameLayout {

    /**
     * Set on ACTION_DOWN and cleared only on ACTION_UP, so a cancelled gesture leaves it true
     * until the next release.
     */
    private boolean mMapIsTouched = false;
    private View.OnTouchListener touchListener;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.touchListener != null) {
            // The listener cannot consume the event, because its boolean result is discarded and
            // dispatch always continues.
            touchListener.onTouch(this, event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMapIsTouched = true;
                break;

            case MotionEvent.ACTION_UP:
                mMapIsTouched = false;
                break;
        }
        // Returns the normal dispatch result, so child views and the map below still receive the
        // touch unchanged.
        return super.dispatchTouchEvent(event);
    }

    public boolean isMapTouched() {
        return mMapIsTouched;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
