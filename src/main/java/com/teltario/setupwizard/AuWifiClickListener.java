/*
 * Click handler for the carrier connection-tool row. It launches a fixed activity in another
 * package by explicit class name, passing a mode extra set to "Start".
 */
package com.teltario.setupwizard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

class AuWifiClickListener implements android.view.View.OnClickListener {
    final WifiSettingsFragment fragment;

    AuWifiClickListener(WifiSettingsFragment wifisettingsfragment) {
        fragment = wifisettingsfragment;
    }

    public void onClick(View view) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.kddi.android.au_wifi_connect", "com.kddi.android.eyecuration.MainActivity");
            intent.putExtra("mode", "Start");
            fragment.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e("WifiSettingsFragment", "au Wi-Fi connection tool not found!");
        }
    }
}
