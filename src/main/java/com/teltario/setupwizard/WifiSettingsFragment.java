/*
 * Shows the Wi-Fi access point list during setup and lets the user switch Wi-Fi on, connect, add,
 * edit or forget networks. A receiver registered in onResume and unregistered in onPause passes
 * Wi-Fi broadcasts to handleBroadcast. That method routes each one to state handling, a list
 * rebuild or a per-row state update. The list is rebuilt by merging configured networks with scan
 * results matched by SSID. Row taps, context menu items and the config dialog all set
 * selectedAccessPoint, which applyConfig and forget read. The WifiManager and the action listeners
 * are created only in onActivityCreated, so every handler that uses them depends on that step
 * having run.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.setupwizard.settings.RestrictedSettingsFragment;
import com.teltario.setupwizard.settings.wifi.AccessPoint;
import com.teltario.setupwizard.settings.wifi.WifiConfigDialog;
import com.teltario.setupwizard.settings.wifi.WifiConfigResult;
import com.teltario.setupwizard.settings.wifi.WifiSwitchController;
import com.teltario.setupwizard.util.SetupConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiSettingsFragment extends RestrictedSettingsFragment implements DialogInterface.OnClickListener {
    private static final boolean DEBUG = SetupConstants.DEBUG;
    public static boolean sForceRefresh = false;
    public static boolean sIsFirstRun = false;
    private static boolean sResumed = false;
    /**
     * Connected flag taken from the last network state broadcast; while it is true, supplicant
     * broadcasts no longer change the detailed state shown on rows.
     */
    private final AtomicBoolean connected;
    private WifiManager.ActionListener connectListener;
    /**
     * Latest connection info and detailed state, pushed into every AccessPoint row; both are reset
     * to null whenever Wi-Fi leaves the enabled state.
     */
    private WifiInfo connectionInfo;
    private NetworkInfo.DetailedState detailedState;
    private TextView emptyView;
    /**
     * Dialog state carried across recreation: onSaveInstanceState writes it while the config
     * dialog shows, onActivityCreated reads it back, and onCreateDialog consumes savedWifiState
     * once.
     */
    private boolean editMode;
    private Bundle savedWifiState;
    private WifiConfigDialog configDialog;
    WifiManager mWifiManager;
    private ActionBar mActionBar = null;
    private String title = null;
    /**
     * selectedAccessPoint is the row last tapped, long-pressed or opened in the dialog.
     * dialogAccessPoint is the row the config dialog was opened for, and is null when adding a new
     * network.
     */
    private AccessPoint selectedAccessPoint;
    private AccessPoint dialogAccessPoint;
    private WifiManager.ActionListener forgetListener;
    private final IntentFilter intentFilter;
    private final BroadcastReceiver mReceiver;
    private WifiManager.ActionListener saveListener;
    /**
     * Scan retry helper; it is paused and resumed as Wi-Fi state, connection progress and the
     * fragment lifecycle change.
     */
    private final ScanRetryHandler wifiScanner;
    private Switch wifiSwitch;
    private WifiSwitchController wifiSwitchController;

    /**
     * The filter covers Wi-Fi enable state, scan results, network id and configuration changes,
     * supplicant and network state, and signal strength; the receiver forwards each match to
     * handleBroadcast.
     */
    public WifiSettingsFragment() {
        super("no_config_wifi");
        connected = new AtomicBoolean(false);
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        mReceiver = new WifiStateReceiver(this);
        wifiScanner = new ScanRetryHandler(this);
    }

    /**
     * The text goes into the empty view and the list is cleared so that view becomes visible.
     * Before onActivityCreated sets emptyView, only the list is cleared.
     */
    private void showMessage(int messageId) {
        if (emptyView != null)
            emptyView.setText(messageId);
        getPreferenceScreen().removeAll();
    }

    /**
     * Only enabled keeps scanning; any other state drops connection info and pauses the scanner.
     */
    private void handleWifiState(int state) {
        switch (state) {
        case WifiManager.WIFI_STATE_DISABLED:
            showDisabledMessage();
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            showMessage(0x7f0b00ba);
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            wifiScanner.resume();
            return;
        default:
            break;
        }
        // A disabling state takes the default branch, so it keeps whatever message is showing but
        // still clears connection data and stops scanning.
        connectionInfo = null;
        detailedState = null;
        wifiScanner.pause();
    }

    /**
     * Runs on the main thread for each broadcast that matches intentFilter, which happens only
     * while the fragment is resumed.
     */
    void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing wifi_state defaults to unknown, which only resets the state and pauses
        // scanning.
        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action))
            handleWifiState(intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN));
        else if ("android.net.wifi.SCAN_RESULTS".equals(action) || "android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action) || "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action))
            refreshAccessPoints();
        else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(action)) {
            // Handshake phases are shown only before a connection exists. When connected, or for a
            // non-handshake state, rows are refreshed with null, which keeps the previous detailed
            // state.
            SupplicantState supplicantstate = intent.getParcelableExtra("newState");
            if (connected.get() || !SupplicantState.isHandshakeState(supplicantstate))
                updateDetailedState(null);
            else
                updateDetailedState(WifiInfo.getDetailedStateOf(supplicantstate));
        } else
        if ("android.net.wifi.STATE_CHANGE".equals(action)) {
            // The connected flag is set before anything else so that later supplicant broadcasts
            // see it; the list is then rebuilt and every row gets the new detailed state.
            NetworkInfo networkinfo = intent.getParcelableExtra("networkInfo");
            connected.set(networkinfo.isConnected());
            refreshAccessPoints();
            updateDetailedState(networkinfo.getDetailedState());
        } else
        if ("android.net.wifi.RSSI_CHANGED".equals(action))
            updateDetailedState(null);
    }

    /**
     * Refreshes each AccessPoint row with fresh connection info and a detailed state; a null
     * argument keeps the stored detailed state. Scanning pauses while Wi-Fi is off or an IP
     * address is being obtained, and resumes otherwise.
     */
    private void updateDetailedState(NetworkInfo.DetailedState detailedstate) {
        if (!mWifiManager.isWifiEnabled()) {
            wifiScanner.pause();
        } else {
            if (detailedstate == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                wifiScanner.pause();
            else
                wifiScanner.resume();
            connectionInfo = mWifiManager.getConnectionInfo();
            if (detailedstate != null)
                detailedState = detailedstate;
            // The icon is updated after updateState so it matches the row's summary as it stands
            // after the state change.
            for (int i = getPreferenceScreen().getPreferenceCount() - 1; i >= 0; i--) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof AccessPoint) {
                    ((AccessPoint)preference).updateState(connectionInfo, detailedState);
                    updateIcon(preference);
                }
            }
        }
    }

    /**
     * Any existing dialog 1 is removed first, because showDialog would otherwise reuse the cached
     * instance built for the previous access point and edit flag.
     */
    private void showConfigDialog(AccessPoint accesspoint, boolean edit) {
        if (configDialog != null) {
            removeDialog(1);
            configDialog = null;
        }
        dialogAccessPoint = accesspoint;
        editMode = edit;
        showDialog(1);
    }

    /**
     * Sets the icon only when the row's summary equals entry 5 of a string array resource, and
     * clears it otherwise, so a row loses the icon once its summary changes.
     */
    private void updateIcon(Preference preference) {
        if (preference == null)
            return;
        if (getResources().getStringArray(0x7f0c0002)[5].equals(preference.getSummary()))
            preference.setIcon(0x7f020044);
        else
            preference.setIcon(null);
    }

    /**
     * Does nothing when detached. Only the enabled state rebuilds the list.
     */
    private void refreshAccessPoints() {
        if (getActivity() != null) {
            // A restricted UI shows its message and an empty list whatever the Wi-Fi state.
            if (isUiRestricted()) {
                showMessage(0x7f0b00c7);
            } else {
                switch (mWifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLING:
                    showMessage(0x7f0b00bb);
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    showDisabledMessage();
                    break;

                // While Wi-Fi is enabling, the list is emptied and the message set by
                // handleWifiState stays.
                case WifiManager.WIFI_STATE_ENABLING:
                    getPreferenceScreen().removeAll();
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    // Rows are gathered before removeAll and then added back in sorted order; an
                    // empty result shows the no-networks message and adds nothing.
                    List list = getAccessPoints();
                    getPreferenceScreen().removeAll();
                    if (list.size() == 0)
                        showMessage(0x7f0b00c6);
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        AccessPoint accesspoint = (AccessPoint)iterator.next();
                        updateIcon(accesspoint);
                        getPreferenceScreen().addPreference(accesspoint);
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets the disabled message. When the global always-scan setting is 1, it appends a second
     * paragraph whose text depends on whether the network location provider is enabled. The list
     * is cleared in every case.
     */
    private void showDisabledMessage() {
        if (emptyView != null) {
            emptyView.setText(0x7f0b00c5);
            if (Settings.Global.getInt(getActivity().getContentResolver(), "wifi_scan_always_enabled", 0) == 1) {
                emptyView.append("\n\n");
                CharSequence charsequence;
                if (Settings.Secure.isLocationProviderEnabled(getActivity().getContentResolver(), "network"))
                    charsequence = getText(0x7f0b00bf);
                else
                    charsequence = getText(0x7f0b00c0);
                emptyView.append(charsequence);
            }
        }
        getPreferenceScreen().removeAll();
    }

    /**
     * Builds one row per configured network, then merges in scan results, and returns the rows
     * sorted by AccessPoint's own ordering. A scan result that no existing row accepts becomes a
     * new row, which later results with the same SSID can also match.
     */
    private List getAccessPoints() {
        ArrayList arraylist = new ArrayList();
        // Several rows can share an SSID, so rows are looked up through a map that keeps a list
        // per SSID.
        MultiValueMap ssidMap = new MultiValueMap(this);
        List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                AccessPoint ap = new AccessPoint(getActivity(), config);
                // Only configured rows get the current connection state here; rows created from
                // scan results are not updated in this method.
                ap.updateState(connectionInfo, detailedState);
                ap.setLayoutResource(0x7f040027);
                arraylist.add(ap);
                ssidMap.put(ap.ssid, ap);
            }
        }

        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Results with no SSID are skipped, as are ad hoc networks that carry the [IBSS]
                // capability.
                if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]"))
                    continue;

                // A scan result that matches a known access point updates it instead of adding a new entry
                boolean found = false;
                // Every row with the same SSID is offered the result, so a single scan result can
                // update more than one row.
                for (AccessPoint ap : (List<AccessPoint>) ssidMap.getAll(result.SSID)) {
                    if (ap.update(result))
                        found = true;
                }
                if (!found) {
                    AccessPoint ap = new AccessPoint(getActivity(), result);
                    ap.setLayoutResource(0x7f040027);
                    arraylist.add(ap);
                    ssidMap.put(ap.ssid, ap);
                }
            }
        }
        Collections.sort(arraylist);
        return arraylist;
    }

    /**
     * Adds a clickable row for the carrier's connection tool above the empty view. The Preference
     * is rendered into a plain View and inserted as the first child of the empty view's parent,
     * which must be a LinearLayout. Because the row is not on the preference screen, removeAll
     * calls leave it in place.
     */
    private void addAuWifiPreference(View view) {
        view.findViewById(R.id.auwifi).setVisibility(View.VISIBLE);
        LinearLayout parent = (LinearLayout) view.findViewById(android.R.id.empty).getParent();
        Preference preference = new Preference(getActivity());
        preference.setLayoutResource(0x7f040028);
        preference.setTitle(0x7f0b006c);
        preference.setSummary(0x7f0b006d);
        preference.setEnabled(true);
        View row = preference.getView(null, parent);
        row.setClickable(true);
        row.setOnClickListener(new AuWifiClickListener(this));
        parent.addView(row, 0);
        // The theme's selectable background is resolved through a TypedArray and recycled once
        // read, so the row shows touch feedback.
        int[] attrs = new int[1];
        attrs[0] = android.R.attr.selectableItemBackground;
        TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        row.setBackground(drawable);
    }

    /**
     * No config connects to the selected row's saved id. A config with an id is saved only when a
     * row is selected. A config with id -1 is saved in edit mode and connected otherwise. Either
     * way, scanning resumes if Wi-Fi is on and the list is rebuilt.
     */
    void applyConfig(WifiConfigResult configResult) {
        WifiConfiguration config = configResult.getConfig();
        if (config == null) {
            if (selectedAccessPoint != null && selectedAccessPoint.networkId != -1)
                mWifiManager.connect(selectedAccessPoint.networkId, connectListener);
        } else {
            if (config.networkId != -1) {
                if (selectedAccessPoint != null)
                    mWifiManager.save(config, saveListener);
            } else {
                if (configResult.isEdit())
                    mWifiManager.save(config, saveListener);
                else
                    mWifiManager.connect(config, connectListener);
            }
        }
        if (mWifiManager.isWifiEnabled())
            wifiScanner.resume();
        refreshAccessPoints();
    }

    /**
     * Requires selectedAccessPoint to be non-null, which onClick checks; an id of -1 means the row
     * was never saved, so only an error is logged and the list is not refreshed.
     */
    void forget() {
        if (selectedAccessPoint.networkId == -1)
            Log.e("WifiSettingsFragment", "Failed to forget invalid network " + selectedAccessPoint.getConfig());
        else {
            mWifiManager.forget(selectedAccessPoint.networkId, forgetListener);
            if (mWifiManager.isWifiEnabled())
                wifiScanner.resume();
            refreshAccessPoints();
        }
    }

    protected int getHelpResource() {
        return 0x7f0b0106;
    }

    /**
     * Creates the WifiManager and the three action listeners, restores saved dialog state, and
     * installs the Wi-Fi switch in the action bar. When the setup flag asks for it, Wi-Fi is
     * turned on once and the flag is cleared, so a recreated fragment does not do it again.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectListener = new ConnectActionListener(this);
        saveListener = new SaveActionListener(this);
        forgetListener = new WifiActionCallback(this);
        // edit_mode is restored only when an access point bundle was also saved, so a new-network
        // dialog leaves editMode at its default.
        if (bundle != null && bundle.containsKey("wifi_ap_state")) {
            editMode = bundle.getBoolean("edit_mode");
            savedWifiState = bundle.getBundle("wifi_ap_state");
        }
        if (SetupConstants.sEnableWifi) {
            mWifiManager.setWifiEnabled(true);
            SetupConstants.sEnableWifi = false;
        }
        Activity activity = getActivity();
        addPreferencesFromResource(0x7f060007);
        wifiSwitch = new Switch(activity);
        // The switch starts from the current Wi-Fi state and is then handed to
        // WifiSwitchController, which this fragment resumes and pauses with its own lifecycle.
        wifiSwitch.setChecked(mWifiManager.isWifiEnabled());
        int dimensionPixelSize = activity.getResources().getDimensionPixelSize(0x7f090029);
        wifiSwitch.setPaddingRelative(0, 0, dimensionPixelSize, 0);
        // The switch wraps its content at the end of the bar, vertically centred.
        activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        activity.getActionBar().setCustomView(wifiSwitch, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 8388629));
        wifiSwitchController = new WifiSwitchController(activity, wifiSwitch);
        emptyView = getView().findViewById(android.R.id.empty);
        getListView().setEmptyView(emptyView);
        registerForContextMenu(getListView());
    }

    /**
     * Clearing the selection makes the neutral button skip forget; the dialog opens in edit mode
     * with no access point.
     */
    void onAddNetworkPressed() {
        selectedAccessPoint = null;
        showConfigDialog(null, true);
    }

    /**
     * The action bar and title are captured here so that onResume can apply them on every return.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActionBar = activity.getActionBar();

        title = activity.getResources().getString(0x7f0b0038);
    }

    /**
     * The neutral button forgets, the positive button applies the dialog's result.
     */
    public void onClick(DialogInterface dialoginterface, int which) {
        // Forget needs a selected row and apply needs a built dialog; any other button does
        // nothing.
        if (which == DialogInterface.BUTTON_NEUTRAL && selectedAccessPoint != null)
            forget();
        else
        if (which == DialogInterface.BUTTON_POSITIVE && configDialog != null) {
            applyConfig(configDialog.getConfigResult());
        }
    }

    /**
     * Item ids 7 to 9 are the ones added in onCreateContextMenu. Item 7 connects by saved id when
     * one exists. For an unsaved row with security 0, it generates an open-network config and
     * connects. For any other row, it opens the edit dialog.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean handled = true;
        // With no row selected, every item goes to the superclass.
        if (selectedAccessPoint == null)
            handled = super.onContextItemSelected(menuitem);
        else
        switch (menuitem.getItemId()) {
        case 7:
            if (selectedAccessPoint.networkId != -1) {
                mWifiManager.connect(selectedAccessPoint.networkId, connectListener);
            } else if (selectedAccessPoint.security == 0) {
                selectedAccessPoint.generateOpenNetworkConfig();
                mWifiManager.connect(selectedAccessPoint.getConfig(), connectListener);
            } else {
                showConfigDialog(selectedAccessPoint, true);
            }
            break;

        case 8:
            // Item 8 is only offered for saved rows, so networkId is not -1 here; unlike forget(),
            // this path does not refresh the list itself.
            mWifiManager.forget(selectedAccessPoint.networkId, forgetListener);
            break;

        case 9:
            // Item 9 opens the config dialog for the selected row in edit mode.
            showConfigDialog(selectedAccessPoint, true);
            break;

        default:
            handled = super.onContextItemSelected(menuitem);
            break;
        }
        return handled;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Long-pressing a row selects it. Item 7 is offered only when the row's level is not -1 and it
     * has no connection state. Items 8 and 9 are offered only for saved rows, and non-AccessPoint
     * rows get no items.
     */
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        if (contextmenuinfo instanceof AdapterView.AdapterContextMenuInfo) {
            Preference preference = (Preference) getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo)contextmenuinfo).position);
            if (preference instanceof AccessPoint) {
                selectedAccessPoint = (AccessPoint) preference;
                contextmenu.setHeaderTitle(selectedAccessPoint.ssid);
                if (selectedAccessPoint.getLevel() != -1 && selectedAccessPoint.getConnectionState() == null)
                    contextmenu.add(0, 7, 0, 0x7f0b00c2);
                if (selectedAccessPoint.networkId != -1) {
                    contextmenu.add(0, 8, 0, 0x7f0b00c3);
                    contextmenu.add(0, 9, 0, 0x7f0b00c4);
                }
            }
        }
    }

    /**
     * After a restart dialogAccessPoint is null, so the access point is rebuilt from the saved
     * bundle, which is then cleared so later dialogs do not reuse it. The dialog's access point
     * also becomes selectedAccessPoint, and this fragment handles the dialog's buttons.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 1:
            AccessPoint accesspoint = dialogAccessPoint;
            if (accesspoint == null && savedWifiState != null) {
                accesspoint = new AccessPoint(getActivity(), savedWifiState);
                dialogAccessPoint = accesspoint;
                savedWifiState = null;
            }
            selectedAccessPoint = accesspoint;
            configDialog = new WifiConfigDialog(getActivity(), this, accesspoint, editMode);
            dialog = configDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the layout and wires the add-network button; the carrier tool row is added only
     * when the ro.carrier system property equals one fixed value.
     */
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        if (DEBUG)
            Log.i("WifiSettingsFragment", "display WifiSettingsFragment");
        View view = layoutinflater.inflate(0x7f040034, viewgroup, false);
        view.findViewById(0x7f0f00f7).setOnClickListener(new AddNetworkClickListener(this));
        String carrier = SystemProperties.get("ro.carrier");
        if (carrier.equals("KDDI")) {
            addAuWifiPreference(view);
        }
        return view;
    }

    /**
     * Hides the custom action bar view, the Wi-Fi switch, that onActivityCreated installed.
     */
    public void onDestroy() {
        super.onDestroy();
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * Reverses onResume: it pauses the switch controller, unregisters the receiver and stops
     * scanning. Unregistering throws if the receiver was never registered, so this relies on
     * onResume having run.
     */
    public void onPause() {
        super.onPause();
        if (wifiSwitchController != null)
            wifiSwitchController.pause();
        getActivity().unregisterReceiver(mReceiver);
        wifiScanner.pause();
    }

    /**
     * Tapping an unsaved row with security 0 connects at once using a generated open config; any
     * other row opens the dialog with edit false. Other preferences go to the superclass.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferencescreen, Preference preference) {
        boolean handled;
        if (preference instanceof AccessPoint) {
            selectedAccessPoint = (AccessPoint) preference;
            if (selectedAccessPoint.security == 0 && selectedAccessPoint.networkId == -1) {
                selectedAccessPoint.generateOpenNetworkConfig();
                mWifiManager.connect(selectedAccessPoint.getConfig(), connectListener);
            } else {
                showConfigDialog(selectedAccessPoint, false);
            }
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preferencescreen, preference);
        }
        return handled;
    }

    /**
     * Marks the fragment resumed and restores the title, the custom view and the action bar
     * display flags. The receiver is registered before refreshAccessPoints, so broadcasts after
     * the first build are delivered.
     */
    public void onResume() {
        super.onResume();
        sResumed = true;
        if (wifiSwitchController != null)
            wifiSwitchController.resume();
        if (mActionBar != null) {
            mActionBar.setTitle(title);

            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
        getActivity().registerReceiver(mReceiver, intentFilter);
        refreshAccessPoints();
    }

    /**
     * Dialog state is saved only while the config dialog is showing. The access point's own state
     * goes in a nested bundle under wifi_ap_state, which onActivityCreated reads back.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (configDialog != null && configDialog.isShowing()) {
            bundle.putBoolean("edit_mode", editMode);
            if (dialogAccessPoint != null) {
                savedWifiState = new Bundle();
                dialogAccessPoint.saveWifiState(savedWifiState);
                bundle.putBundle("wifi_ap_state", savedWifiState);
            }
        }
    }
}
