/*
 * Click handler for the add-network button. It opens the fragment's new-network dialog only while
 * Wi-Fi is enabled; otherwise the tap does nothing.
 */
package com.teltario.setupwizard;

import android.view.View;

class AddNetworkClickListener implements android.view.View.OnClickListener {
    final WifiSettingsFragment fragment;

    AddNetworkClickListener(WifiSettingsFragment wifisettingsfragment) {
        fragment = wifisettingsfragment;
    }

    public void onClick(View view) {
        if (fragment.mWifiManager.isWifiEnabled())
            fragment.onAddNetworkPressed();
    }
}
