/*
 * Dialog button callback tied to the Wi-Fi settings activity. Pressing the positive button only
 * writes an info log entry.
 */
package com.teltario.setupwizard;

import android.content.DialogInterface;
import android.util.Log;

class PositiveClickListener implements android.content.DialogInterface.OnClickListener {
    final WifiSettingsActivity activity;

    PositiveClickListener(WifiSettingsActivity wifisettingsactivity) {
        activity = wifisettingsactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        Log.i("WifiSettingsActivity", "WifiConfirmDialog Positive button");
    }
}
