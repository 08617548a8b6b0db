/*
 * Animates a view's layout width and height linearly from the size it has when the animation is
 * built to a target size, writing the layout parameters on each frame and requesting a new layout.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout size from its current size to the given width and height.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int startHeight;
    private final int width;
    private final int height;

    public ResizeAnimation(View view, int width, int height) {
        this.view = view;
        // The start size is read here, so a view that has not been laid out yet starts from 0.
        this.startWidth = view.getWidth();
        this.startHeight = view.getHeight();
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, going from 100 to 300 at interpolated time 0.5 gives 200; the cast drops
        // any fraction.
        view.getLayoutParams().width = (int) (startWidth + (width - startWidth) * interpolatedTime);
        view.getLayoutParams().height = (int) (startHeight + (height - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
