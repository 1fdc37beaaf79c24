/*
 * Callback for WifiManager save requests made by the settings fragment. A failure shows a short
 * toast, skipped when the fragment is detached and getActivity returns null; success needs no
 * action.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.widget.Toast;

class SaveActionListener implements WifiManager.ActionListener {
    final WifiSettingsFragment fragment;

    SaveActionListener(WifiSettingsFragment wifisettingsfragment) {
        fragment = wifisettingsfragment;
    }

    public void onFailure(int i) {
        Activity activity = fragment.getActivity();
        if (activity != null)
            Toast.makeText(activity, 0x7f0b00f7, Toast.LENGTH_SHORT).show();
    }

    public void onSuccess() {
    }
}
