/*
 * Pairs int arrays with int index constants that name positions inside them. For example,
 * ButteryProgressBar[ButteryProgressBar_barHeight] reads element 1, which is 2130771969.
 */
package com.teltario.commonui;

public final class CommonUiStyleableIds {
    public static final int [] ButteryProgressBar = {
                    2130771968, 2130771969, 2130771970
    };
    public static final int ButteryProgressBar_barColor = 0;
    public static final int ButteryProgressBar_barHeight = 1;
    public static final int ButteryProgressBar_detentWidth = 2;
    public static final int [] ClearableEditTextLayout = {
                    2130771971
    };
    /**
     * The index fields below list position 1 before position 0; the array order, not the field
     * order, decides which value each index reads, so
     * asus_commonui_ActivityChooserView_asusInitialActivityCount selects 2130771974.
     */
    public static final int [] asus_commonui_ActivityChooserView = {
                    2130771974, 2130771975
    };
    public static final int asus_commonui_ActivityChooserView_asusExpandActivityOverflowButtonDrawable = 1;
    public static final int asus_commonui_ActivityChooserView_asusInitialActivityCount = 0;
}
