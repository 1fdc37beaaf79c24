/*
 * Pre-draw listener that puts the immersive hide-navigation flags back on the decor view before
 * each frame.
 */
package com.teltario.setupwizard;

import android.view.View;
import android.view.ViewTreeObserver;

class HideSystemUiListener implements ViewTreeObserver.OnPreDrawListener {

    final BaseActivity activity;
    final View decorView;

    HideSystemUiListener(BaseActivity activity, View decorView) {
        this.activity = activity;
        this.decorView = decorView;
    }

    @Override
    public boolean onPreDraw() {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Returning true lets the pending frame draw, while false would cancel it; the listener
        // stays registered.
        return true;
    }
}
