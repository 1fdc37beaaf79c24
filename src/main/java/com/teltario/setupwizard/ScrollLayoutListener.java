/*
 * Global layout listener that checks once, after layout, whether the scroll view is already at the
 * bottom. If it is not, it logs the last child's height, the visible height and the scroll offset,
 * and it only logs without changing the view.
 */
package com.teltario.setupwizard;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final DataCollectionScrollView scrollView;

    ScrollLayoutListener(DataCollectionScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public void onGlobalLayout() {
        Log.d("DataCollectionScrollView", "onGlobalLayout");
        if (!scrollView.isBottomReached()) {
            Log.d("DataCollectionScrollView",
                    "Can scroll vertically. Not reach bottom.");
            // The last child is taken as the scrolled content; with a single child it is child 0.
            View scrollableView = scrollView.getChildAt(scrollView
                    .getChildCount() - 1);
            int childHeight = scrollableView.getHeight();
            int heightScroll = scrollView.getHeight(); // visible height
            int scrolledHeight = scrollView.getScrollY(); // scrolled height
            Log.d("DataCollectionScrollView", "Child height: " + childHeight
                    + ". ScrollView height: " + heightScroll + ". ScrollY: "
                    + scrolledHeight);

        }

        // Removing itself here means it runs only on the first layout pass after it is registered,
        // and without the removal it would log on every later layout.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
