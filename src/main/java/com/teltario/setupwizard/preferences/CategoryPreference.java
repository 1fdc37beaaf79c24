package com.teltario.setupwizard.preferences;

import android.content.Context;

/**
 * The name the keyboard modes and accounts pages use for IMSPreferenceCategory.
 */
public class CategoryPreference extends IMSPreferenceCategory {

    public CategoryPreference(Context context) {
        super(context);
    }
}
