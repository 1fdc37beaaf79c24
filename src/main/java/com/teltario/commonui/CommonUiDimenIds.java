/*
 * Holds named int constants in the same pattern as the color table, with values in its own range
 * from 2131296261 to 2131296286. Each value is inlined into callers at compile time, so editing
 * one means rebuilding the classes that use it.
 */
package com.teltario.commonui;

public final class CommonUiDimenIds {
    public static final int asus_commonui_config_prefDialogWidth = 2131296261;
    public static final int asus_commonui_date_picker_view_animator_height = 2131296275;
    public static final int asus_commonui_day_number_select_circle_radius = 2131296278;
    public static final int asus_commonui_day_number_size = 2131296285;
    public static final int asus_commonui_month_day_label_text_size = 2131296277;
    public static final int asus_commonui_month_label_size = 2131296284;
    public static final int asus_commonui_month_list_item_header_height = 2131296276;
    public static final int asus_commonui_month_select_circle_radius = 2131296279;
    public static final int asus_commonui_year_label_height = 2131296286;
}
