package com.teltario.setupwizard;

import android.view.View;

import com.teltario.setupwizard.util.FrpHelper;

class WifiNextClickListener implements android.view.View.OnClickListener {
    final WifiSettingsActivity activity;

    WifiNextClickListener(WifiSettingsActivity wifisettingsactivity) {
        activity = wifisettingsactivity;
    }

    public void onClick(View view) {
        // When offline where the network is required, a required FRP challenge shows a warning
        // first; every other case goes straight to terms.
        if (!activity.isNetworkConnected() && activity.isNetworkRequired()) {
            if (FrpHelper.isChallengeRequired())
                activity.showWarningDialog();
            else
                activity.goToTermsAndConditions();
        } else {
            activity.goToTermsAndConditions();
        }
    }
}
