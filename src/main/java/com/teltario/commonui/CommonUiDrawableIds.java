/*
 * Four named int constants; each _dark name pairs with its plain form but has a different value.
 */
package com.teltario.commonui;

public final class CommonUiDrawableIds {
    public static final int asus_commonui_ic_menu_share_holo_dark = 2130837521;
    public static final int asus_commonui_ic_menu_share_holo_light = 2130837522;
    public static final int asus_commonui_item_background = 2130837524;
    public static final int asus_commonui_item_background_dark = 2130837525;
}
