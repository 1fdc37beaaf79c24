/*
 * A ScrollView that tells the data collection dialog fragment whether its content has been
 * scrolled to the end. After the first layout pass it checks once whether the content already
 * fits, and if not it calls onConstructNotReachBottom on the fragment tagged
 * "DataCollectionDialogFragment". After that, each scroll change that leaves the view at the
 * bottom calls onScrollReachBottom on the same fragment. Both calls happen only when the view's
 * context is a SetupWizardDataCollectionFotaActivity.
 */
package com.teltario.setupwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class DataCollectionScrollView extends ScrollView {
    private static final String TAG = "DataCollectionScrollView";
    /**
     * Context from the constructor, tested with instanceof to reach the hosting activity's
     * fragment manager.
     */
    private Context mContext = null;

    public DataCollectionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "onGlobalLayout");
                if ((DataCollectionScrollView.this.isBottomReached() == false)) {
                    Log.d(TAG, "Can scroll vertically. Not reach bottom.");
                    View view = getChildAt(getChildCount() - 1);
                    Log.d(TAG, "Child height: " + view.getHeight() + ". ScrollView height: "
                            + getHeight() + ". ScrollY: " + getScrollY());

                    if (mContext instanceof SetupWizardDataCollectionFotaActivity) {
                        Log.v(TAG, "instanceof DataCollectionFotaActivity");
                        SetupWizardDataCollectionFotaActivity activity
                            = (SetupWizardDataCollectionFotaActivity) mContext;
                        DataCollectionDialogFragment frag
                            = (DataCollectionDialogFragment) (activity.getFragmentManager()
                                    .findFragmentByTag("DataCollectionDialogFragment"));
                        frag.onConstructNotReachBottom();
                    }
                }
                ViewTreeObserver obs = DataCollectionScrollView.this.getViewTreeObserver();
                // The listener removes itself, so the not-at-bottom check runs on the first global
                // layout only, not on every later relayout.
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Compares the last child's height with the bottom edge of the visible area. With a child of
     * 1200, a view of 800 and scrollY 400, diff is 0 and counts as reached; at scrollY 300, diff
     * is 100 and does not. A child shorter than the view gives a negative diff, so it counts as
     * reached without scrolling.
     */
    boolean isBottomReached() {
        // Get the scroll view's last child.
        View view = getChildAt(getChildCount() - 1);

        // Distance between the child's bottom and the bottom of the visible area.
        int diff = (view.getHeight() - (getHeight() + getScrollY()));
        return diff <= 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // This check runs on every scroll change, so the fragment is notified each time the view
        // moves while resting at the bottom, not just once.
        if (this.isBottomReached()) {
            Log.v(TAG, "onScrollChanged. Reaches bottom.");
            if (mContext instanceof SetupWizardDataCollectionFotaActivity) {
                Log.v(TAG, "instanceof DataCollectionFotaActivity");
                SetupWizardDataCollectionFotaActivity activity
                    = (SetupWizardDataCollectionFotaActivity) mContext;
                DataCollectionDialogFragment frag
                    = (DataCollectionDialogFragment) (activity.getFragmentManager()
                            .findFragmentByTag("DataCollectionDialogFragment"));
                frag.onScrollReachBottom();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
