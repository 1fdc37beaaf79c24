/*
 * Drag-helper callback for one drawer edge, given by edgeGravity. It captures the layout's content
 * view, keeps its horizontal travel within the drawer's width, and turns each position into a 0–1
 * drawer offset that it reports back to the DrawerLayout. The drawer view it works with is looked
 * up lazily and cached, or set directly when an edge drag starts. Both the drawerLayout field and
 * setDragHelper must be set before the helper delivers callbacks, since almost every method uses
 * them.
 */
package com.teltario.commonui.drawerlayout;

import android.view.Gravity;
import android.view.View;

class DrawerDragCallback extends ViewDragCallback {
    private ViewDragHelper dragHelper;
    DrawerLayout drawerLayout;
    /**
     * closeOppositeDrawer treats any value other than Gravity.LEFT as the right edge.
     */
    private int edgeGravity;
    private View drawerView;

    private Runnable peekRunnable;

    DrawerDragCallback(int edgeGravity) {
        this.edgeGravity = edgeGravity;
    }

    void setDragHelper(ViewDragHelper dragHelper) {
        this.dragHelper = dragHelper;
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
        // The drag range is always the drawer view's width.
        resolveDrawerView(child);
        return drawerView.getWidth();
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        // Clamp within the drawer view's width on the side of its gravity.
        resolveDrawerView(child);
        if (drawerLayout.checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT)) {
            // For a 300 px left drawer, left=-20 clamps to 0 and left=350 clamps to 300; a right
            // drawer mirrors this range to [-300, 0].
            return Math.min(drawerView.getWidth(), Math.max(left, 0));
        } else {
            return Math.max(-drawerView.getWidth(), Math.min(left, 0));
        }
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Make sure we never move views vertically.
        resolveDrawerView(child);
        return drawerView.getTop();
    }

    @Override
    public void onEdgeTouched(int edgeFlags, int pointerId) {
        // The peek runnable runs after 160 ms unless removeCallbacks cancels it first.
        drawerLayout.postDelayed(peekRunnable, 160L);
    }

    @Override
    public void onViewCaptured(View capturedChild, int activePointerId) {
        resolveDrawerView(capturedChild);
        DrawerLayoutParams params = (DrawerLayoutParams) drawerView.getLayoutParams();
        params.isPeeking = false;

        // Starting a drag on this edge closes the drawer on the other edge, so both are not open
        // together.
        closeOppositeDrawer();
    }

    @Override
    public void onViewDragStateChanged(int state) {
        resolveDrawerView(dragHelper.getCapturedView());
        drawerLayout.updateDrawerState(edgeGravity, state, drawerView);
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        // The drawer view is hidden once it is fully closed.
        resolveDrawerView(changedView);
        // Offset is the distance moved divided by the drawer width: left=-150 with width 300 gives
        // 0.5, and 0 means fully closed.
        float offset = (float) Math.abs(left) / (float) drawerView.getWidth();
        drawerLayout.setDrawerViewOffset(drawerView, offset);
        drawerView.setVisibility(offset == 0 ? View.INVISIBLE : View.VISIBLE);
        drawerLayout.invalidate();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        resolveDrawerView(releasedChild);
        final float offset = drawerLayout.getDrawerViewOffset(drawerView);
        final int childWidth = drawerView.getWidth();

        int left;
        if (drawerLayout.checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT)) {
            // Opens on a rightward fling, or past halfway when there is no horizontal velocity.
            // With width 300, xvel 0 and offset 0.6 it settles at 300; a leftward fling closes
            // even at offset 0.9.
            left = xvel > 0 || xvel == 0 && offset > 0.5f ? childWidth : 0;
        } else {
            // Mirror rule for the right drawer: a leftward fling, or a still release past halfway,
            // settles at -width.
            left = xvel < 0 || xvel == 0 && offset > 0.5f ? -childWidth : 0;
        }

        dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
        drawerLayout.invalidate();
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        /*
         * Only the content view is captured, and only while it is moved
         * towards the side of the drawer gravity.
         */
        boolean isCanMove = false;
        if (drawerLayout.isContentView(child)) {
            boolean isLeftOrRightDrawerUnlocked = drawerLayout.getDrawerLockMode(
                    Gravity.LEFT) == 0 &&
                    drawerLayout.getDrawerLockMode(Gravity.RIGHT) == 0;
            boolean isLeftAndInDrawerVisibleArea = edgeGravity == Gravity.LEFT &&
                    child.getLeft() > 0;
            boolean isRightAndInDrawerVisibleArea = edgeGravity == Gravity.RIGHT &&
                    child.getLeft() < 0;
            boolean isDrawerViewPositionChanged = isLeftAndInDrawerVisibleArea
                    || isRightAndInDrawerVisibleArea;
            // Capture needs dragMode 0 or both left and right lock modes at 0, and the content
            // must already be shifted toward this edge. Content resting at left 0 is refused here,
            // while onEdgeDragStarted captures it directly.
            if ((drawerLayout.dragMode == 0 || isLeftOrRightDrawerUnlocked)
                    && isDrawerViewPositionChanged) {
                isCanMove = true;
            }
        }
        return isCanMove;
    }

    @Override
    public boolean onEdgeLock(int edgeFlags) {
        // Don't support edge peek.
        return false;
    }

    @Override
    public void onEdgeDragStarted(int edgeFlags, int pointerId) {
        // Capture the content view once the drawer on the touched edge may be dragged.
        View toCapture;
        // Only the lowest bit decides: if it is set the left drawer is used, otherwise the right
        // one, whatever the other bits are.
        int childDrawerPosition = edgeFlags & 1;
        if (childDrawerPosition == 1) {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.LEFT);
        } else {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.RIGHT);
        }

        // Captures the content view rather than the drawer, and only when the drawer exists and
        // its lock mode is 0; the drawer found here is cached for later callbacks.
        if (toCapture != null && drawerLayout.getDrawerLockMode(toCapture) == 0) {
            drawerView = toCapture;
            dragHelper.captureChildView(drawerLayout.getContentView(), pointerId);
        }
    }

    /**
     * Looks up the drawer by edgeGravity and falls back to the given child if there is none. Once
     * drawerView is set, it is not looked up again here.
     */
    private void resolveDrawerView(View child) {
        if(drawerView == null){
            drawerView = drawerLayout.findDrawerWithGravity(edgeGravity);
        }
        if(drawerView == null)
            drawerView = child;
    }

    private void closeOppositeDrawer() {
        int oppositeDrawerGravity = edgeGravity == Gravity.LEFT ?
                Gravity.RIGHT : Gravity.LEFT;

        final View openedDrawer = drawerLayout.findDrawerWithGravity(oppositeDrawerGravity);
        if(openedDrawer != null)
            drawerLayout.closeDrawer(openedDrawer);
    }

    public void removeCallbacks(){
        drawerLayout.removeCallbacks(peekRunnable);
    }
}
