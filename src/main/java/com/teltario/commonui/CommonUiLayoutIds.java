/*
 * Named int constants, one per field, each inlined into callers at compile time; all five values
 * differ, so no two names share a number.
 */
package com.teltario.commonui;

public final class CommonUiLayoutIds {
    public static final int asus_commonui_activity_chooser_view = 2130968581;
    public static final int asus_commonui_activity_chooser_view_list_item = 2130968582;
    public static final int asus_commonui_date_picker_dialog = 2130968583;
    public static final int asus_commonui_time_picker_dialog = 2130968594;
    public static final int asus_commonui_year_label_text_view = 2130968595;
}
