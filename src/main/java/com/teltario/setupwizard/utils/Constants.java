package com.teltario.setupwizard.utils;

import android.content.Context;
import android.os.SystemProperties;

import com.teltario.setupwizard.util.SetupConstants;

public class Constants {
    /**
     * Same ro.debuggable test as AsusTracker.isDebug.
     */
    public static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;

    public static final boolean PRIVATE_DEBUG = false;

    public static final String SP_NAME = "setupwizard_shared_preferences";

    public static final String SP_EULA_USER_VISITED = "eula_user_visited";
    /**
     * Shares the key "eula_checkbox" with SP_EULA_CHECKBOX, so both name the same preference
     * entry. Change them together.
     */
    public static final String SP_EULA_USER_PARTICIPATE_INSPIRE_ASUS = "eula_checkbox";
    public static final String SP_EULA_USER_ACCEPT_PRIVACY_POLICY = "eula_user_accept_privacy_policy";

    public static final String SP_EULA_CHECKBOX = "eula_checkbox";

    /**
     * Set when the user picks a language on the welcome page while the keyboard has the new input
     * mode interface.
     */
    public static boolean hasModifiedDefaultLanguage = false;

    /**
     * Tries of the restore set query so far; RestoreService counts it and resets it to 0.
     */
    public static int RESTORE_TRY_COUNT = 0;

    public static void adjustStatusBarLocked(Context context, int flag) {
        SetupConstants.adjustStatusBar(context, flag);
    }
}
