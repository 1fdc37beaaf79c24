/*
 * An entry is built from a saved configuration, a scan result, or a Bundle written by
 * saveWifiState. Later scans fold in through update, and the live connection through updateState.
 * Each constructor and each of those calls ends in refresh, so the title and summary follow the
 * fields. The list order comes from compareTo.
 */
package com.teltario.setupwizard.settings.wifi;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;

import com.teltario.setupwizard.R;

/**
 * One row of the Wi-Fi list: a saved network, a scanned one, or both merged by SSID.
 * security: 0 open, 1 WEP, 2 PSK, 3 EAP. networkId is -1 for a network that is not saved.
 */
public class AccessPoint extends Preference {
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    public String ssid;
    public int security;
    public int networkId = -1;
    /**
     * Integer.MAX_VALUE means no signal has been heard. getLevel, refresh and compareTo all treat
     * it as out of range.
     */
    private int rssi = Integer.MAX_VALUE;
    private WifiConfiguration config;
    private WifiInfo info;
    private DetailedState state;

    public AccessPoint(Context context, WifiConfiguration config) {
        super(context);
        this.config = config;
        // A stored SSID is normally quoted, for example "\"Home\"", so the quotes are stripped to
        // Home. That lets it match ScanResult.SSID in update.
        ssid = removeDoubleQuotes(config.SSID);
        security = getSecurity(config);
        networkId = config.networkId;
        refresh();
    }

    public AccessPoint(Context context, ScanResult result) {
        super(context);
        ssid = result.SSID;
        security = getSecurity(result);
        rssi = result.level;
        refresh();
    }

    public AccessPoint(Context context, Bundle savedState) {
        super(context);
        config = savedState.getParcelable("key_config");
        ssid = savedState.getString("key_ssid");
        security = savedState.getInt("key_security");
        // Missing keys fall back to an unsaved network (-1) that is out of range (MAX_VALUE).
        networkId = savedState.getInt("key_network_id", -1);
        rssi = savedState.getInt("key_rssi", Integer.MAX_VALUE);
        refresh();
    }

    public void saveWifiState(Bundle savedState) {
        savedState.putParcelable("key_config", config);
        savedState.putString("key_ssid", ssid);
        savedState.putInt("key_security", security);
        savedState.putInt("key_network_id", networkId);
        savedState.putInt("key_rssi", rssi);
    }

    private static int getSecurity(WifiConfiguration config) {
        // PSK is checked before EAP. WEP is chosen only when the first WEP key is set; otherwise
        // the network counts as open.
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
    }

    private static int getSecurity(ScanResult result) {
        String caps = result.capabilities == null ? "" : result.capabilities;
        // WEP is tested first, then PSK, then EAP. For example, capabilities
        // "[WPA2-PSK-CCMP][ESS]" give SECURITY_PSK, and an empty or null string gives
        // SECURITY_NONE.
        if (caps.contains("WEP")) {
            return SECURITY_WEP;
        } else if (caps.contains("PSK")) {
            return SECURITY_PSK;
        } else if (caps.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    static String removeDoubleQuotes(String s) {
        // The length check keeps a lone quote character as it is. For a single `"`, both
        // startsWith and endsWith are true, and substring(1, 0) would throw.
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    static String convertToQuotedString(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Takes a scan result with the same SSID and security; returns false for any other.
     */
    public boolean update(ScanResult result) {
        if (!ssid.equals(result.SSID) || security != getSecurity(result)) {
            return false;
        }
        // Keeps the strongest reading, and the first scan replaces the sentinel. Levels are
        // negative, so -55 replaces -70 but -80 does not.
        if (rssi == Integer.MAX_VALUE || result.level > rssi) {
            rssi = result.level;
        }
        refresh();
        return true;
    }

    /**
     * Marks this entry as the current connection when the info names its network; any other
     * entry loses its state.
     */
    public void updateState(WifiInfo wifiInfo, DetailedState detailedState) {
        // The networkId != -1 test stops every unsaved entry from matching while the info's
        // network id is -1.
        if (wifiInfo != null && networkId != -1 && networkId == wifiInfo.getNetworkId()) {
            info = wifiInfo;
            state = detailedState;
            // While connected, the connection's own RSSI replaces the scan value.
            rssi = wifiInfo.getRssi();
        } else {
            info = null;
            state = null;
        }
        refresh();
    }

    /** -1 when out of range, else 0..3. */
    public int getLevel() {
        return rssi == Integer.MAX_VALUE ? -1 : WifiManager.calculateSignalLevel(rssi, 4);
    }

    public DetailedState getConnectionState() {
        return state;
    }

    public WifiConfiguration getConfig() {
        return config;
    }

    public void generateOpenNetworkConfig() {
        // Replaces any existing config with an open one. The SSID is quoted, the same form that
        // removeDoubleQuotes strips.
        config = new WifiConfiguration();
        config.SSID = convertToQuotedString(ssid);
        config.allowedKeyManagement.set(KeyMgmt.NONE);
    }

    private void refresh() {
        setTitle(ssid);
        Context context = getContext();
        if (state != null) {
            // The state's ordinal indexes the wifi_status array, so the array needs one entry per
            // DetailedState value, in enum order.
            setSummary(context.getResources().getStringArray(R.array.wifi_status)[state.ordinal()]);
        } else if (rssi == Integer.MAX_VALUE) {
            setSummary(R.string.wifi_not_in_range);
        } else if (networkId != -1) {
            setSummary(R.string.wifi_saved);
        } else {
            setSummary(security == SECURITY_NONE ? R.string.wifi_open : R.string.wifi_secured);
        }
    }

    /**
     * The connected entry first, then those in range by signal, then the rest; ties by SSID.
     */
    @Override
    public int compareTo(Preference preference) {
        // Preferences that are not AccessPoints sort after every AccessPoint.
        if (!(preference instanceof AccessPoint)) {
            return 1;
        }
        AccessPoint other = (AccessPoint) preference;
        if ((info != null) != (other.info != null)) {
            return info != null ? -1 : 1;
        }
        boolean inRange = rssi != Integer.MAX_VALUE;
        if (inRange != (other.rssi != Integer.MAX_VALUE)) {
            return inRange ? -1 : 1;
        }
        // Among entries with the same connection and range status, a saved entry comes before an
        // unsaved one, and only then is signal compared.
        if ((networkId != -1) != (other.networkId != -1)) {
            return networkId != -1 ? -1 : 1;
        }
        // Signal is compared only when both entries are in range; the stronger comes first, so -50
        // sorts before -70. Otherwise, or on equal signal, the SSIDs decide, ignoring case.
        if (inRange && rssi != other.rssi) {
            return rssi > other.rssi ? -1 : 1;
        }
        return ssid.compareToIgnoreCase(other.ssid);
    }
}
