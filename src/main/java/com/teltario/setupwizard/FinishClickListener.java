/*
 * Click handler that closes the Wi-Fi settings activity by calling finish on it.
 */
package com.teltario.setupwizard;

import android.view.View;

class FinishClickListener implements android.view.View.OnClickListener {
    final WifiSettingsActivity activity;

    FinishClickListener(WifiSettingsActivity wifisettingsactivity) {
        activity = wifisettingsactivity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
