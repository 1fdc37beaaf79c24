package com.teltario.setupwizard.settings;

import android.content.Context;
import android.os.UserManager;

/**
 * A settings page that the user restriction named by its key (a UserManager.DISALLOW_* value)
 * can lock.
 */
public class RestrictedSettingsFragment extends SettingsPreferenceFragment {
    private final String mRestrictionKey;

    public RestrictedSettingsFragment(String restrictionKey) {
        mRestrictionKey = restrictionKey;
    }

    protected boolean isUiRestricted() {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(mRestrictionKey);
    }
}
