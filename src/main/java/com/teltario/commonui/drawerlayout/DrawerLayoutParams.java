/*
 * Margin layout parameters that add a gravity for each child plus drag state flags.
 * DrawerDragCallback clears isPeeking when a drag captures a drawer.
 */
package com.teltario.commonui.drawerlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * Layout parameters for child views of {@link DrawerLayout}.
 */

public class DrawerLayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity;
    float onScreen;
    boolean isPeeking;
    boolean knownOpen;

    /**
     * Creates layout parameters without a custom AttributeSet.
     * @param width width
     * @param height height
     */
    public DrawerLayoutParams(int width, int height) {
        super(width, height);
        gravity = Gravity.NO_GRAVITY;
    }

    public DrawerLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
        gravity = Gravity.NO_GRAVITY;
        final TypedArray a = c.obtainStyledAttributes(attrs, DrawerLayout.LAYOUT_ATTRS);
        // Gravity comes from index 0 of DrawerLayout.LAYOUT_ATTRS, and Gravity.NO_GRAVITY is used
        // when the attribute is absent.
        this.gravity = a.getInt(0, Gravity.NO_GRAVITY);
        a.recycle();
    }

    public DrawerLayoutParams(DrawerLayoutParams source) {
        super(source);
        // Only gravity is copied; onScreen, isPeeking and knownOpen start at their defaults.
        this.gravity = source.gravity;
    }

    /**
     * Gravity stays at the field default 0, which equals Gravity.NO_GRAVITY.
     */
    public DrawerLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public DrawerLayoutParams(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
