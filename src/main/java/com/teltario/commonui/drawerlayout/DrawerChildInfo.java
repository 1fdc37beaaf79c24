package com.teltario.commonui.drawerlayout;

import android.graphics.Rect;
import android.view.View;

/**
 * Holds a child view of the drawer layout together with its bounds.
 */

class DrawerChildInfo {

    final DrawerLayout drawerLayout;
    public View view;
    /**
     * Allocated once here, so childRect is never null after construction; view starts null.
     */
    public Rect childRect;

    DrawerChildInfo(DrawerLayout drawerLayout){
        this.drawerLayout = drawerLayout;
        childRect = new Rect();
    }
}
