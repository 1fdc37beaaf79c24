/*
 * Broadcast receiver that passes every intent it gets to the fragment's handleBroadcast; the
 * fragment registers it with its intent filter in onResume and unregisters it in onPause.
 */
package com.teltario.setupwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WifiStateReceiver extends BroadcastReceiver {
    final WifiSettingsFragment fragment;

    WifiStateReceiver(WifiSettingsFragment wifisettingsfragment) {
        super();
        fragment = wifisettingsfragment;
    }

    public void onReceive(Context context, Intent intent) {
        fragment.handleBroadcast(context, intent);
    }
}
