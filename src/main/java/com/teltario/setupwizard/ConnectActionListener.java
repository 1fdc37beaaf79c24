/*
 * Callback for WifiManager connect requests made by the settings fragment. A failure shows a short
 * toast, skipped when the fragment has no activity because it is detached; success needs no
 * action.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.widget.Toast;

class ConnectActionListener implements WifiManager.ActionListener {
    final WifiSettingsFragment fragment;

    ConnectActionListener(WifiSettingsFragment wifisettingsfragment) {
        fragment = wifisettingsfragment;
    }

    public void onFailure(int i) {
        Activity activity = fragment.getActivity();
        if (activity != null)
            Toast.makeText(activity, 0x7f0b00f3, Toast.LENGTH_SHORT).show();
    }

    public void onSuccess() {
    }
}
