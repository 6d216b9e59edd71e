/*
 * Map fragment that lays a transparent, full-size FrameLayout over the map so it can report
 * touches to a listener. onCreateView builds the map view through super and adds the wrapper as
 * its last child, so the wrapper sits on top. The wrapper calls the listener on each press and
 * each release, then passes the event on through normal dispatch.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Custom Map Fragment to add custom onTouch listener
 *
 */

public class CustomMapFragment extends SupportMapFragment {
    /**
     * Must be set before the first touch, because the wrapper calls it without a null check.
     */
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

        // Transparent so the overlay does not hide the map drawn beneath it.
        frameLayout.setBackgroundColor(
                getResources().getColor(android.R.color.transparent));

        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener  = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Only presses and releases notify the listener; moves and cancels pass through
            // without a call.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // Returning super's result lets the event continue through ordinary dispatch after the
            // listener is told.
            return super.dispatchTouchEvent(event);
        }
    }

}
