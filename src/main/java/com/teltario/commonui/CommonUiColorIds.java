/*
 * Gives names to fixed int values that other code reads as static fields; there is no instance
 * state and nothing to call. Every field is a compile-time constant, so javac copies each number
 * into the classes that use it, and a changed value takes effect there only after those classes
 * are recompiled.
 */
package com.teltario.commonui;

public final class CommonUiColorIds {
    public static final int asus_commonui_ampm_text_color = 2131361795;
    public static final int asus_commonui_blue = 2131361800;
    public static final int asus_commonui_circle_background = 2131361793;
    public static final int asus_commonui_dark_gray = 2131361809;
    public static final int asus_commonui_date_picker_text_normal = 2131361803;
    public static final int asus_commonui_done_text_color = 2131361858;
    public static final int asus_commonui_done_text_color_dark = 2131361859;
    public static final int asus_commonui_light_gray = 2131361808;
    public static final int asus_commonui_line_background = 2131361794;
    public static final int asus_commonui_line_dark = 2131361810;
    public static final int asus_commonui_numbers_text_color = 2131361798;
    public static final int asus_commonui_red = 2131361806;
    public static final int asus_commonui_transparent_black = 2131361799;
    public static final int asus_commonui_white = 2131361792;
}
