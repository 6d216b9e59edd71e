/*
 * Turns a bitmap tile into a moving striped background. A repeating BitmapShader paints the view,
 * and a ValueAnimator shifts the shader's matrix by one tile width per cycle, redrawing the view
 * each frame. A tile that is not a bitmap becomes a still background with no animator, so start
 * and stop then only change visibility.
 */
package ru.galleza.application.utils;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading bar of the list screens: the view given by id is filled with the repeated tile, which
 * runs sideways between startAnimation and stopAnimation.
 */
public class BarAnimation {

    /**
     * Milliseconds for the pattern to move one tile width; a 40 px tile moves 40 px every 600 ms.
     */
    private static final long TILE_DURATION = 600;

    private final View bar;
    private ValueAnimator animator;

    public BarAnimation(Resources resources, View root, int barId, int tileId) {
        bar = root.findViewById(barId);
        Drawable tile = resources.getDrawable(tileId);
        if (!(tile instanceof BitmapDrawable)) {
            bar.setBackgroundDrawable(tile);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) tile).getBitmap();
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        ShapeDrawable stripes = new ShapeDrawable(new RectShape());
        stripes.getPaint().setShader(shader);
        bar.setBackgroundDrawable(stripes);

        final Matrix matrix = new Matrix();
        // Running from 0 to the tile width means each jump back to 0 lands on an identical
        // pattern, so the loop looks seamless.
        animator = ValueAnimator.ofFloat(0, bitmap.getWidth());
        animator.setDuration(TILE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear interpolation keeps the stripes moving at a constant speed.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the x offset changes. The view must be invalidated for the new shader
                // matrix to show.
                matrix.setTranslate((Float) animation.getAnimatedValue(), 0);
                shader.setLocalMatrix(matrix);
                bar.invalidate();
            }
        });
    }

    public void startAnimation() {
        bar.setVisibility(View.VISIBLE);
        if (animator != null)
            animator.start();
    }

    public void stopAnimation() {
        // Cancelled before hiding, so no further frames invalidate the bar once it is gone.
        if (animator != null)
            animator.cancel();
        bar.setVisibility(View.GONE);
    }
}
