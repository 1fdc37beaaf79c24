package com.teltario.setupwizard.settings.wifi;

import android.net.wifi.WifiConfiguration;

/**
 * What WifiConfigDialog hands back: the configuration to connect or save (null: connect to the
 * saved network as it is) and whether the dialog was opened for editing.
 */
public class WifiConfigResult {
    private final WifiConfiguration config;
    private final boolean edit;

    WifiConfigResult(WifiConfiguration config, boolean edit) {
        this.config = config;
        this.edit = edit;
    }

    public WifiConfiguration getConfig() {
        return config;
    }

    public boolean isEdit() {
        return edit;
    }
}
