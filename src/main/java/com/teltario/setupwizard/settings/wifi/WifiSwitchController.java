/*
 * Links a switch to the Wi-Fi state. resume registers the receiver, attaches the listener and
 * syncs the switch to the current state; pause detaches both. The two calls must be paired,
 * because unregisterReceiver throws for a receiver that is not registered.
 */
package com.teltario.setupwizard.settings.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Ties the action-bar switch to Wi-Fi while resumed: toggling it turns Wi-Fi on or off, and Wi-Fi
 * state broadcasts move the switch (disabled while Wi-Fi is turning on or off).
 */
public class WifiSwitchController implements CompoundButton.OnCheckedChangeListener {
    private final Context context;
    private final Switch wifiSwitch;
    private final WifiManager wifiManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            handleWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN));
        }
    };

    public WifiSwitchController(Context context, Switch wifiSwitch) {
        this.context = context;
        this.wifiSwitch = wifiSwitch;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void resume() {
        context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        wifiSwitch.setOnCheckedChangeListener(this);
        handleWifiState(wifiManager.getWifiState());
    }

    public void pause() {
        context.unregisterReceiver(receiver);
        wifiSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when the switch disagrees with the actual state, so a change that already
        // matches does nothing.
        if (isChecked != wifiManager.isWifiEnabled()) {
            // The switch stays disabled until a broadcast reports a settled state. If the request
            // is refused, it is enabled again at once.
            wifiSwitch.setEnabled(false);
            if (!wifiManager.setWifiEnabled(isChecked)) {
                wifiSwitch.setEnabled(true);
            }
        }
    }

    private void handleWifiState(int state) {
        boolean settled = state == WifiManager.WIFI_STATE_ENABLED
                || state == WifiManager.WIFI_STATE_DISABLED;
        if (settled) {
            // Set without the listener so the switch only follows the state here.
            wifiSwitch.setOnCheckedChangeListener(null);
            wifiSwitch.setChecked(state == WifiManager.WIFI_STATE_ENABLED);
            wifiSwitch.setOnCheckedChangeListener(this);
        }
        // For example, WIFI_STATE_ENABLING is neither settled nor unknown, so the switch is
        // disabled and keeps its old position. An unknown state leaves it usable.
        wifiSwitch.setEnabled(settled || state == WifiManager.WIFI_STATE_UNKNOWN);
    }
}
