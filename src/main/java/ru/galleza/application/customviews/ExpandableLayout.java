/*
 * Collapsible panel built from two children: the first is a clickable header, and the second is
 * content that is shown or hidden with a height animation. After inflation the content starts
 * hidden. A header tap, show or hide runs expand or collapse, and a busy flag blocks further
 * requests until a Handler clears it after the animation duration. isOpened changes only when an
 * animation reaches its last frame, but the listener is told as the animation starts. The
 * non-animated variants change visibility and state at once.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ExpandableLayout extends LinearLayout {

    /**
     * Changes only on the last animation frame or in the non-animated methods, so during an
     * animation it still holds the previous state.
     */
    private Boolean isOpened;
    /**
     * Blocks a second animation while one runs. It is cleared by a posted runnable after duration
     * milliseconds, not by the animation's own end.
     */
    private Boolean isAnimationRunning;
    private View headerRelativeLayout;
    private View contentRelativeLayout;
    private OnExpandListener onExpandListener;
    /**
     * Animation length in milliseconds, fixed at 200 in init. It is also the delay before
     * isAnimationRunning is cleared.
     */
    private Integer duration;

    public ExpandableLayout(Context context) {
        super(context);
        isOpened = false;
        isAnimationRunning = false;
        preInit();
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        isOpened = false;
        isAnimationRunning = false;
        preInit();
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isOpened = false;
        isAnimationRunning = false;
        preInit();
    }

    private void preInit(){
        setOrientation(VERTICAL);
    }

    /**
     * Children are read here because they exist only after inflation. The layout must therefore
     * come from XML with at least two children.
     */
    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        init(getContext());
    }

    private void init(final Context context) {
        this.headerRelativeLayout = this.getChildAt(0);
        this.contentRelativeLayout = this.getChildAt(1);
        this.duration = 200;
        // Starts collapsed, which matches isOpened being false from the constructors.
        this.contentRelativeLayout.setVisibility(View.GONE);
        this.headerRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimationRunning) {
                    // True when the content is currently hidden, so the tap expands it; visible
                    // content is collapsed instead.
                    boolean isExpanded = contentRelativeLayout.getVisibility() != View.VISIBLE;
                    if (isExpanded) {
                        expand(contentRelativeLayout);
                    } else {
                        collapse(contentRelativeLayout);
                    }
                    isAnimationRunning = true;
                    // The flag is cleared by a timer, so it is free again 200 ms after the
                    // request.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isAnimationRunning = false;
                        }
                    }, duration);
                }
            }
        });
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    private void expand(final View content) {
        // Measures at the layout's inner width with unbounded height to learn the full content
        // height before showing it. For example, width 400 with 16 padding on each side measures
        // at 368.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = content.getMeasuredHeight();

        // Height is set to 0 before making the view VISIBLE, so the first frame grows from nothing
        // instead of flashing at full size.
        content.getLayoutParams().height = 0;
        content.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    isOpened = true;
                }
                // Grows linearly, so a target of 300 at time 0.5 gives 150. The final frame
                // switches to WRAP_CONTENT so later content changes can still resize the view.
                content.getLayoutParams().height = interpolatedTime == 1
                        ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                content.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        content.startAnimation(a);
        // The listener fires when the animation starts, before isOpened becomes true.
        if (onExpandListener != null) {
            onExpandListener.onExpand(true);
        }
    }

    private void collapse(final View content) {
        // Uses the last measured height, so the content is expected to have been laid out while
        // visible.
        final int initialHeight = content.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting its height to 0. The shrunk
                // height stays in the layout params until expand or showWithoutAnimation resets
                // it.
                if (interpolatedTime == 1) {
                    content.setVisibility(View.GONE);
                    isOpened = false;
                } else {
                    // Shrinks linearly, so an initial height of 300 at time 0.25 gives 300 - 75 =
                    // 225.
                    content.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    content.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        content.startAnimation(a);
        if (onExpandListener != null) {
            onExpandListener.onExpand(false);
        }
    }

    public Boolean isOpened() {
        return isOpened;
    }

    /**
     * Does not check the current state, so on an already open panel it animates again from height
     * 0.
     */
    public void show() {
        if (!isAnimationRunning) {
            expand(contentRelativeLayout);

            isAnimationRunning = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    public void hide() {
        if (!isAnimationRunning) {
            collapse(contentRelativeLayout);

            isAnimationRunning = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * Ignored while an animation runs. Otherwise it restores WRAP_CONTENT so any height left by an
     * earlier animation no longer applies.
     */
    public void showWithoutAnimation(){
        if (!isAnimationRunning) {
            this.contentRelativeLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            this.contentRelativeLayout.setVisibility(View.VISIBLE);
            isOpened = true;
            if (this.onExpandListener != null) {
                this.onExpandListener.onExpand(true);
            }
        }
    }

    public void hideWithoutAnimation(){
        if (!isAnimationRunning) {
            this.contentRelativeLayout.setVisibility(View.GONE);
            isOpened = false;
            if (this.onExpandListener != null) {
                this.onExpandListener.onExpand(false);
            }
        }
    }

    public interface OnExpandListener{
        void onExpand(boolean isExpanded);
    }

}
