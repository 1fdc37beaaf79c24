/*
 * Holds named int constants, one per field, with every value distinct and inlined into callers at
 * compile time. The fields are not in value order: asus_commonui_circle_radius_multiplier has the
 * lowest value, 2131427328, while the last six fields run consecutively from 2131427358.
 */
package com.teltario.commonui;

public final class CommonUiStringIds {
    public static final int asus_commonui_activity_chooser_view_see_all = 2131427370;
    public static final int asus_commonui_activitychooserview_choose_application = 2131427371;
    public static final int asus_commonui_activitychooserview_choose_application_error = 2131427372;
    /**
     * Some names here mention multipliers and typefaces, but each field is still only an int like
     * the rest, so 2131427331 is itself no ratio or font and gives no multiplier if used in
     * arithmetic.
     */
    public static final int asus_commonui_ampm_circle_radius_multiplier = 2131427331;
    public static final int asus_commonui_circle_radius_multiplier = 2131427328;
    public static final int asus_commonui_circle_radius_multiplier_24HourMode = 2131427329;
    public static final int asus_commonui_day_of_week_label_typeface = 2131427342;
    public static final int asus_commonui_day_picker_description = 2131427352;
    public static final int asus_commonui_deleted_key = 2131427357;
    public static final int asus_commonui_hour_picker_description = 2131427348;
    public static final int asus_commonui_item_is_selected = 2131427356;
    public static final int asus_commonui_minute_picker_description = 2131427349;
    public static final int asus_commonui_numbers_radius_multiplier_inner = 2131427333;
    public static final int asus_commonui_numbers_radius_multiplier_normal = 2131427332;
    public static final int asus_commonui_numbers_radius_multiplier_outer = 2131427334;
    public static final int asus_commonui_radial_numbers_typeface = 2131427340;
    public static final int asus_commonui_sans_serif = 2131427341;
    public static final int asus_commonui_select_day = 2131427354;
    /**
     * The hour, minute, day and year entries come in pairs, a select_ name and a
     * _picker_description name, with different values; swapping the two still compiles but refers
     * to another constant.
     */
    public static final int asus_commonui_select_hours = 2131427350;
    public static final int asus_commonui_select_minutes = 2131427351;
    public static final int asus_commonui_select_year = 2131427355;
    public static final int asus_commonui_selection_radius_multiplier = 2131427330;
    public static final int asus_commonui_shareactionprovider_share_with = 2131427369;
    public static final int asus_commonui_shareactionprovider_share_with_application = 2131427368;
    public static final int asus_commonui_text_size_multiplier_inner = 2131427336;
    public static final int asus_commonui_text_size_multiplier_normal = 2131427335;
    public static final int asus_commonui_text_size_multiplier_outer = 2131427337;
    public static final int asus_commonui_time_placeholder = 2131427338;
    public static final int asus_commonui_year_picker_description = 2131427353;
    /**
     * Singular and plural forms sit side by side with consecutive values, from day 2131427358 and
     * days 2131427359 up to minutes 2131427363, so a caller choosing by count must pick the field
     * by name itself.
     */
    public static final int day = 2131427358;
    public static final int days = 2131427359;
    public static final int hour = 2131427360;
    public static final int hours = 2131427361;
    public static final int minute = 2131427362;
    public static final int minutes = 2131427363;
}
