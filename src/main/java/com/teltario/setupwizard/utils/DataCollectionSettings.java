package com.teltario.setupwizard.utils;

import android.content.Context;
import android.os.SystemProperties;

import com.teltario.setupwizard.util.SetupUtils;

public class DataCollectionSettings {
    /**
     * 1 when the user takes part in data collection, 0 otherwise.
     */
    public static final String ENDUSER_DIALOG_PROPERTY = "persist.asus.enduser.dialog";

    /**
     * Stores the participation choice as the wizard's exit does: CN is always 0; elsewhere the
     * saved eula_checkbox decides, checked when it was never saved.
     */
    public static void setDataCollectionConfiguration(Context context) {
        boolean participate = !SetupUtils.isSku("CN")
                && context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                        .getBoolean(Constants.SP_EULA_CHECKBOX, true);
        SystemProperties.set(ENDUSER_DIALOG_PROPERTY, participate ? "1" : "0");
    }
}
