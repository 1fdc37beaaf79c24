/*
 * Drives the setup wizard's bottom bar: the previous and next buttons, an emergency-call button
 * with its label, and a row of page indicators in which each page has a large and a small image.
 * After inflation the host calls init() to look up the child views, then initFrag() once for the
 * starting page, then nextFrag() or prevFrag() with the new position before each fragment
 * transition. These swap the next button's image for a finish image on the last page, switch the
 * previous and emergency-call controls around page 0, and move the large indicator. The inner
 * PageIndicatorManager keeps a list of indicator pairs next to the container's children, and the
 * page count comes from the container's child count. Some methods reach the bar through the owning
 * Activity's bottom_menu_container view rather than through this object.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.utils.CheckDeviceProperty;
import com.teltario.setupwizard.utils.Constants;

import java.util.LinkedList;

public class BottomMenuView extends RelativeLayout {
    private static final String TAG = "BottomMenuView";
    private static final boolean DEBUG = Constants.DEBUG;

    /**
     * The hosting Activity, taken by casting the constructor's Context; used for the phone-call
     * capability check and to find views outside this layout.
     */
    private Activity mActivity = null;

    /** buttons and page indicator changed for each fragment */
    private ImageView mButtonPrev = null;
    private ImageView mButtonNext = null;
    private ImageView mButtonEmerCall = null;
    private TextView mTextEmerCall = null;
    private PageIndicatorManager mPageIndicatorManager = null;
    /**
     * Decides how page 0 looks: when true, page 0 keeps the emergency call and drops the previous
     * button; when false, the emergency call is removed and the previous button only turns
     * invisible. Starts as true and is overwritten in init().
     */
    boolean mAbleToMakePhoneCall = true;

    public BottomMenuView(Context context) {
        super(context);
        // The cast requires an Activity context; inflating this view with any other Context throws
        // ClassCastException here.
        mActivity = (Activity)context;
    }

    public BottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity)context;
    }

    /**
     * Must run after the child views exist and before any other public method, because those
     * dereference the fields set here; findViewById searches only this view's own subtree.
     */
    public void init() {
        /** get buttons and page indicator changed for each fragment */
        mButtonPrev = findViewById(R.id.button_prev);
        mButtonNext = findViewById(R.id.button_next);
        mButtonEmerCall = findViewById(R.id.button_emer_call);
        mTextEmerCall = findViewById(R.id.text_emer_call);
        // The container must hold the pageIndicator1..19 and smallPageIndicator1..19 images that
        // the manager's constructor looks up.
        mPageIndicatorManager = new PageIndicatorManager(
                (ViewGroup)findViewById(R.id.page_indicator_container));

        // Read once; later changes to the device's calling ability are not picked up.
        mAbleToMakePhoneCall = CheckDeviceProperty.isAbleToMakePhoneCall(mActivity);
    }

    /** call this method only the first time when BottomMenu is initialized */
    public void initFrag(int curFragPosition) {
        /** select which menu should be shown */
        if(isLastPage(curFragPosition)) {
            // Starting directly on the last page shows the finish image at once.
            showFinishBtn();
        }

        // There are three cases. Page 0 on a calling device removes the previous button and leaves
        // the emergency call as it is. Page 0 on other devices removes the emergency call and
        // makes the previous button INVISIBLE, so it still takes up space. Any other page removes
        // the emergency call and leaves the previous button alone. For example, initFrag(3) on a
        // phone removes the emergency call and enlarges indicator 3.
        if(mAbleToMakePhoneCall && curFragPosition == 0) {
            //hide previous button
            mButtonPrev.setVisibility(View.GONE);
        } else if(!mAbleToMakePhoneCall && curFragPosition == 0){
            removeEmergencyCall();
            //disable previous button
            mButtonPrev.setVisibility(View.INVISIBLE);
        }else {
            removeEmergencyCall();
        }

        // Only the current indicator is enlarged here; the others are not touched.
        mPageIndicatorManager.showPageIndicatorAt(curFragPosition);
    }

    /**
     * Shrinks every indicator and then enlarges only the current one, so it gives the right result
     * wherever the previous page was, unlike nextFrag and prevFrag, which reset only the
     * neighbouring page.
     */
    public void currFrag(int curFragPosition) {
        /** show current page indicator */
        for(int i = 0; i < mPageIndicatorManager.size(); i++) {
            mPageIndicatorManager.hidePageIndicatorAt(i);
        }
        mPageIndicatorManager.showPageIndicatorAt(curFragPosition);
    }

    /** call this method before fragment transition */
    public void nextFrag(int curFragPosition) {
        // curFragPosition is the page being moved to, so the last page is detected on arrival.
        if(isLastPage(curFragPosition)) {
            showFinishBtn();
        }
        /** if previous page is the first page, show back button */
        if(curFragPosition == 1) {
            mButtonPrev.setVisibility(View.VISIBLE);
            //remove emergency call button only if device can make calls
            if(mAbleToMakePhoneCall){
                removeEmergencyCall();
            }
        }

        // Assumes a single step forward: moving to 4 shrinks 3 and enlarges 4. A position of 0
        // gives -1, and the list lookup throws IndexOutOfBoundsException.
        int previousFragPos = curFragPosition - 1;

        mPageIndicatorManager.hidePageIndicatorAt(previousFragPos);
        mPageIndicatorManager.showPageIndicatorAt(curFragPosition);
    }

    /** call this method before fragment transition */
    public void prevFrag(int curFragPosition) {
        // Moving back from the last page lands on size() - 2. For example, with 10 indicators,
        // going from 9 back to 8 restores the next image.
        if(curFragPosition == mPageIndicatorManager.size() - 2) {
            removeFinishBtn();
        }
        // Back on page 0, restores the same layout that initFrag gives page 0 for this device.
        if(curFragPosition == 0) {
            if(mAbleToMakePhoneCall) {
                //remove previous button
                mButtonPrev.setVisibility(View.GONE);
                showEmergencyCall();
            } else {
                //disable previous button
                mButtonPrev.setVisibility(View.INVISIBLE);
            }
        }

        // Holds the page being left, one above the new one: going back to 2 shrinks 3 and enlarges
        // 2.
        int previousFragPos = curFragPosition + 1;

        mPageIndicatorManager.hidePageIndicatorAt(previousFragPos);
        mPageIndicatorManager.showPageIndicatorAt(curFragPosition);
    }

    /** call this method to remove unnecessary page indicator */
    public void removeUnnecessaryPageIndicator(int num) {
        // Trims indicators from the end until num remain. With 19 children and num 12, frameDiff
        // is 7 and indices 18 down to 12 are removed. When num is at least the current size,
        // frameDiff is zero or negative and nothing is removed. Trimming changes which page
        // isLastPage and prevFrag treat as last.
        int frameDiff = mPageIndicatorManager.size() - num;
        for(int i = 0; i < frameDiff; i++) {
            // Recomputed on each pass because size() drops by one after every removal.
            int index = mPageIndicatorManager.size() - 1;
            removePageIndicator(index);
        }
    }

    public void hidePageIndicator(int index){
    	mPageIndicatorManager.hidePageIndicatorAt(index);
    }

    public void removePageIndicator(int index){
        mPageIndicatorManager.removePageIndicatorAt(index);
    }
    /**
     * Sets the Activity's bar container to GONE and then to VISIBLE in the same call, so it always
     * ends up VISIBLE whatever its earlier state.
     */
    public void updatePageIndicator(){
        if (mActivity != null){
            View v = mActivity.findViewById(R.id.bottom_menu_container);
            if (v != null){
                v.setVisibility(View.GONE);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /** show emergency call button */
    private void showEmergencyCall() {
        // The null checks make this do nothing before init() has found the views.
        if(mButtonEmerCall != null && mTextEmerCall != null) {
            mTextEmerCall.setVisibility(View.VISIBLE);
            mButtonEmerCall.setVisibility(View.VISIBLE);
        }
    }

    private void removeEmergencyCall() {
        if(mButtonEmerCall != null && mTextEmerCall != null) {
            // The button is removed from the layout, but its label only turns INVISIBLE, so the
            // label keeps its space.
            mButtonEmerCall.setVisibility(View.GONE);
            mTextEmerCall.setVisibility(View.INVISIBLE);
        }
    }

    /** show finish button/menu */
    private void showFinishBtn() {
        // Only the image changes; any click handling on the button is not altered here.
        mButtonNext.setImageResource(R.drawable.btn_finish);
    }

    /** remove finish button/menu */
    private void removeFinishBtn() {
        mButtonNext.setImageResource(R.drawable.btn_next);
    }

    /** return true if curFragPosition is the last page */
    private boolean isLastPage(int index) {
        // The last index is the child count minus one: with 12 indicators left, page 11 is last.
        return index == mPageIndicatorManager.size() - 1;
    }

    /**
     * Looks up the bar through the Activity, not through this view, and does nothing if the
     * Activity or the view is missing.
     */
    public void setGone(){
        if (mActivity != null){
            View v = mActivity.findViewById(R.id.bottom_menu_container);
            if (v != null){
                v.setVisibility(View.GONE);
            }
        }
    }

    public void setVisible(){
        if (mActivity != null){
            View v = mActivity.findViewById(R.id.bottom_menu_container);
            if (v != null){
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the bar to a single OK button. It hides the left-hand button layout, the indicator
     * container, the next button and the text container, then shows the data-collection OK button.
     * Each view is looked up across the whole Activity and skipped when absent.
     */
    public void setOkButtonVisible() {
        if (mActivity != null) {
            View buttonView = mActivity.findViewById(R.id.layout_lhs_botton);
            if (buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = mActivity.findViewById(R.id.page_indicator_container);
            if (buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = mActivity.findViewById(R.id.button_next);
            if (buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = mActivity.findViewById(R.id.btn_text_container);
            if (buttonView != null) {
                buttonView.setVisibility(View.GONE);
            }
            buttonView = mActivity.findViewById(R.id.button_data_collection_ok);
            if (buttonView != null) {
                buttonView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only on the next button, which init() must have found.
     */
    public void setNextButtonClickable(boolean isClickable) {
        mButtonNext.setClickable(isClickable);
    }

    public void setNextButtonEnabled(boolean enabled) {
        mButtonNext.setEnabled(enabled);
    }

	/**
	 * Keeps the large and small page indicators of each page in step.
	 */
	private class PageIndicatorManager {

	    /** container for page indicators */
	    private ViewGroup mPageIndicatorViewGroup = null;

	    /** list of page indicators */
	    private LinkedList<PageIndicator> mPageIndicators = new LinkedList<PageIndicator>();

	    /**
	     * Insertion order sets the list index: entry 0 pairs pageIndicator1 with
	     * smallPageIndicator1, up to entry 18 for number 19. An id missing from the container
	     * gives a null image that fails later in show() or hide().
	     */
	    public PageIndicatorManager(ViewGroup pageIndicatorViewGroup) {
	        mPageIndicatorViewGroup = pageIndicatorViewGroup;

	        /** add page indicators to a LinkedList */
	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator1),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator1)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator2),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator2)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator3),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator3)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator4),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator4)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator5),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator5)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator6),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator6)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator7),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator7)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator8),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator8)));

	        mPageIndicators.add(
	                new PageIndicator(
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator9),
	                        (ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator9)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator10),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator10)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator11),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator11)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator12),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator12)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator13),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator13)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator14),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator14)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator15),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator15)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator16),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator16)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator17),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator17)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator18),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator18)));

	        mPageIndicators.add(
					new PageIndicator(
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.pageIndicator19),
							(ImageView)mPageIndicatorViewGroup.findViewById(R.id.smallPageIndicator19)));
	    }

	    /**
	     * One page's pair of images; after show() or hide(), exactly one of the two is visible.
	     */
	    private class PageIndicator {
	        private ImageView mLargePageIndicator = null;
	        private ImageView mSmallPageIndicator = null;

	        public PageIndicator(ImageView largePageIndicator, ImageView smallPageIndicator) {
	            mLargePageIndicator = largePageIndicator;
	            mSmallPageIndicator = smallPageIndicator;
	        }

	        /**
	         * Marks the current page: the large image is shown and the small one is GONE so it
	         * takes no space.
	         */
	        public void show() {
	            mLargePageIndicator.setVisibility(View.VISIBLE);
	            mSmallPageIndicator.setVisibility(View.GONE);
	        }

	        public void hide() {
	            mLargePageIndicator.setVisibility(View.GONE);
	            mSmallPageIndicator.setVisibility(View.VISIBLE);
	        }
	    }

	    /**
	     * index is zero-based; LinkedList.get throws IndexOutOfBoundsException outside 0..list
	     * size - 1.
	     */
	    public void showPageIndicatorAt(int index) {
	        mPageIndicators.get(index).show();
	    }

	    public void hidePageIndicatorAt(int index) {
	        mPageIndicators.get(index).hide();
	    }

	    /**
	     * Removes the container child and the list entry at the same index. Both stay in step only
	     * while the child at each index belongs to the same page as the list entry, and size()
	     * counts the children.
	     */
	    public void removePageIndicatorAt(int index) {
	        mPageIndicatorViewGroup.removeViewAt(index);
	        mPageIndicators.remove(index);
	    }

	    /**
	     * invalidate() asks for a redraw and requestLayout() for a fresh measure and layout of the
	     * container.
	     */
	    public void updateLayout() {
	        mPageIndicatorViewGroup.invalidate();
	        mPageIndicatorViewGroup.requestLayout();
	    }

	    /**
	     * Counts the container's children, not the list entries.
	     */
	    public int size() {
	        return mPageIndicatorViewGroup.getChildCount();
	    }
	}
}
