package com.teltario.setupwizard.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class MobileDataUtil {

    /**
     * Gives the mobile data setting its default, on, where nothing has set it yet. A choice made
     * on the data connection screen is applied by the caller beforehand and is left as it is.
     */
    public static void applyDefaults(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (Settings.Global.getString(resolver, Settings.Global.MOBILE_DATA) == null) {
            Settings.Global.putInt(resolver, Settings.Global.MOBILE_DATA, 1);
        }
    }
}
