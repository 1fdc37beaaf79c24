/*
 * Robolectric tests that start WifiSettingsActivity through its action intent and drive it as a
 * user would: list rows, the config dialog, the context menu, the action-bar switch, and the next
 * and back buttons. The class-wide shadow SaveForgetWifiManager replaces save, forget and connect.
 * Its static fail flag, reset in setUp, turns all three into listener failures. setUp seeds one
 * saved WPA network and six scan results before each activity starts, so every test begins from
 * the same list. The helpers idle the main looper after each action, so posted UI work and
 * broadcasts finish before the assertions run.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.teltario.setupwizard.settings.wifi.AccessPoint;
import com.teltario.setupwizard.settings.wifi.WifiConfigDialog;
import com.teltario.setupwizard.util.FrpHelper;
import com.teltario.setupwizard.util.SetupConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The Wi-Fi step, started by WIFISETTING. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiSettingsTest.SaveForgetWifiManager.class)
public class WifiSettingsTest {

    /** Robolectric's WifiManager does not carry save and forget to their listeners: this one does. */
    @Implements(WifiManager.class)
    public static class SaveForgetWifiManager extends ShadowWifiManager {
        /**
         * Static, so it outlives each test and setUp puts it back to false. When true, each of the
         * three overrides reports failure code 0 and leaves the configured networks unchanged.
         */
        static boolean fail;

        /**
         * A networkId of -1 marks a configuration not yet stored, which is added. Any other id
         * replaces the stored one, and the modify flow on homeId relies on that.
         */
        @Implementation
        protected void save(WifiConfiguration config, WifiManager.ActionListener listener) {
            if (fail) {
                listener.onFailure(0);
            } else if (config.networkId == -1) {
                addNetwork(config);
            } else {
                updateNetwork(config);
            }
        }

        /**
         * On success the network leaves the shadow's configured list, which the forget checks then
         * read through getConfiguredNetworks.
         */
        @Implementation
        protected void forget(int netId, WifiManager.ActionListener listener) {
            if (fail) {
                listener.onFailure(0);
            } else {
                removeNetwork(netId);
            }
        }

        /**
         * Delegating to ShadowWifiManager on success is what makes getConnectionInfo report the
         * tapped network afterwards.
         */
        @Implementation
        protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
            if (fail) {
                listener.onFailure(0);
            } else {
                super.connect(config, listener);
            }
        }
    }

    private WifiManager wifi;
    /**
     * Id that addNetwork returned for the saved Home network. It is compared with the connection
     * info and used to fetch the stored configuration after a modify.
     */
    private int homeId;

    @Before
    public void setUp() {
        SaveForgetWifiManager.fail = false;
        // Static, so it is set before every start rather than left at whatever an earlier test
        // wrote.
        SetupConstants.sEnableWifi = true;
        Context context = RuntimeEnvironment.getApplication();
        wifi = context.getSystemService(WifiManager.class);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes while scan results carry the bare name.
        // So rows match "Home", but getConnectionInfo later reports the quoted form.
        home.SSID = "\"Home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        homeId = wifi.addNetwork(home);
        // Cafe appears twice, at -70 and -60. One result has an empty SSID and one is ad hoc
        // ([IBSS]). From these six, the list check expects only Home, Office and Cafe.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "[WPA2-PSK-CCMP]", -50),
                scan("Cafe", "[ESS]", -70),
                scan("Cafe", "[ESS]", -60),
                scan("Office", "[WPA2-PSK-CCMP]", -40),
                scan("", "[ESS]", -30),
                scan("Adhoc", "[IBSS]", -30)));
    }

    /**
     * Every result shares one BSSID and the 2412 MHz frequency, so only the SSID, capability
     * string and level tell them apart.
     */
    private static ScanResult scan(String ssid, String caps, int level) {
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", caps, level, 2412);
    }

    /**
     * setup() runs create, start and resume. The idle afterwards lets anything posted during
     * start-up finish before the activity is returned.
     */
    private WifiSettingsActivity start() {
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class,
                new Intent("com.teltario.setupwizard.WIFISETTING")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WifiSettingsFragment fragment(WifiSettingsActivity activity) {
        // The fragment is looked up by its container id, so these helpers work only after the
        // activity's layout is set.
        return (WifiSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.wifi_settings);
    }

    /**
     * Casts every preference to AccessPoint and returns the first whose bare SSID is equal, or
     * null when there is none. This lets checks assert that a row was added or kept.
     */
    private static AccessPoint find(WifiSettingsActivity activity, String ssid) {
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            AccessPoint ap = (AccessPoint) screen.getPreference(i);
            if (ap.ssid.equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    /**
     * Matches by SSID rather than position because the code under check decides the order. An
     * unlisted SSID fails with an AssertionError instead of clicking nothing.
     */
    private static void tap(WifiSettingsActivity activity, String ssid) {
        ListView list = fragment(activity).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((AccessPoint) list.getItemAtPosition(i)).ssid.equals(ssid)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    /**
     * Idles first, so a dialog shown from a posted click is already up. Returns null when no
     * dialog has been shown since ShadowDialog was last reset.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets any work the button posts finish before the caller asserts.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsMergedSortedNetworksAndMarksTheConnectedOne() {
        WifiSettingsActivity activity = start();
        assertTrue(wifi.isWifiEnabled());
        // The connection info names Home by homeId. The CONNECTED broadcast below, idled through,
        // is what carries the change to the activity.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(homeId).setRssi(-50).build());
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        // Six scan results collapse to three: the duplicate Cafe is merged, and the empty and ad
        // hoc ones are left out. The expected order puts the connected Home first, then Office at
        // -40 ahead of Cafe, whose best reading is -60.
        assertEquals(3, screen.getPreferenceCount());
        AccessPoint home = (AccessPoint) screen.getPreference(0);
        assertEquals("Home", home.ssid);
        assertEquals("Connected", home.getSummary());
        assertNotNull(home.getIcon());
        assertEquals("Office", ((AccessPoint) screen.getPreference(1)).ssid);
        assertEquals("Cafe", ((AccessPoint) screen.getPreference(2)).ssid);
        // The open Cafe row carries no icon, while the secured Home row has one.
        assertNull(screen.getPreference(2).getIcon());
    }

    @Test
    public void tapsConnectOpenNetworksAndOpenTheDialogForTheOthers() {
        WifiSettingsActivity activity = start();
        // Cafe is open ([ESS]), so a tap connects at once with no dialog.
        tap(activity, "Cafe");
        assertEquals("\"Cafe\"", wifi.getConnectionInfo().getSSID());

        // Office is WPA2 and unsaved, so the tap opens WifiConfigDialog. Only the positive button,
        // with a password entered, connects.
        tap(activity, "Office");
        AlertDialog dialog = dialog();
        assertTrue(dialog instanceof WifiConfigDialog);
        ((EditText) dialog.findViewById(R.id.wifi_password)).setText("secret12");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("\"Office\"", wifi.getConnectionInfo().getSSID());

        // A saved network: forget from the dialog.
        tap(activity, "Home");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        // The row stays because Home is still in the scan results, but its networkId drops back to
        // -1 with no saved configuration behind it.
        assertEquals(-1, find(activity, "Home").networkId);
    }

    @Test
    public void contextMenuConnectsModifiesAndForgets() {
        WifiSettingsActivity activity = start();
        WifiSettingsFragment fragment = fragment(activity);
        ListView list = fragment.getListView();
        // The menu is built by hand and the fragment's callbacks are called directly. Home's
        // position is found by scanning because the list order is not fixed here.
        // AdapterContextMenuInfo carries that position with a null view and id 0.
        ContextMenu menu = new ContextMenuBuilder(activity);
        int home = 0;
        while (!((AccessPoint) list.getItemAtPosition(home)).ssid.equals("Home")) home++;
        fragment.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, home, 0));
        // A saved network gets three items. The steps below show that item id 7 connects, 9 opens
        // the modify dialog and 8 forgets.
        assertEquals(3, menu.size());

        assertTrue(fragment.onContextItemSelected(menu.findItem(7)));
        assertEquals(homeId, wifi.getConnectionInfo().getNetworkId());

        // Modify runs before forget because its check reads the stored configuration at homeId,
        // which forget removes.
        assertTrue(fragment.onContextItemSelected(menu.findItem(9)));
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.wifi_password)).setText("newpassword");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The new key is stored quoted, the form WifiConfiguration uses for a WPA passphrase.
        assertEquals("\"newpassword\"", shadowOf(wifi).getWifiConfiguration(homeId).preSharedKey);

        assertTrue(fragment.onContextItemSelected(menu.findItem(8)));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void addButtonWorksOnlyWhileTheSwitchHasWifiOn() {
        WifiSettingsActivity activity = start();
        // The action bar's custom view is the Wi-Fi switch, which is checked on start because
        // Wi-Fi is enabled.
        Switch wifiSwitch = (Switch) activity.getActionBar().getCustomView();
        assertTrue(wifiSwitch.isChecked());
        wifiSwitch.setChecked(false);
        assertFalse(wifi.isWifiEnabled());
        // Clearing the recorded dialogs means the null check below proves the add button showed
        // nothing, rather than picking up an older dialog.
        ShadowDialog.reset();
        activity.findViewById(R.id.add_network).performClick();
        assertNull(dialog());

        // Wi-Fi is turned back on through WifiManager, not the switch, and the add button then
        // works.
        wifi.setWifiEnabled(true);
        activity.findViewById(R.id.add_network).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.wifi_ssid)).setText("Guest");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Two configured networks: the seeded Home plus the new Guest, stored through the shadow's
        // networkId -1 path.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertNotNull(find(activity, "Guest"));
    }

    @Test
    public void failuresAreToasted() {
        WifiSettingsActivity activity = start();
        // From here every save, forget and connect fails. Each flow must toast its own message,
        // compared by resource id.
        SaveForgetWifiManager.fail = true;
        tap(activity, "Cafe");
        assertEquals(activity.getString(0x7f0b00f3), ShadowToast.getTextOfLatestToast());
        tap(activity, "Home");
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(activity.getString(2131427573), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.add_network).performClick();
        // The add dialog is confirmed as it opened, with nothing typed into it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(0x7f0b00f7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeFailedScansAreToastedOnce() {
        // Every startScan call now fails.
        shadowOf(wifi).setStartScanSucceeds(false);
        // The system's sticky Wi-Fi state reaches the receiver as it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        WifiSettingsActivity activity = start();
        // Sixty seconds of simulated time let repeated scan attempts run. However many fail,
        // exactly one toast must result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(2131427518), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Replaces the NetworkInfo that ConnectivityManager reports for one network type, either fully
     * connected or fully disconnected.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void nextGoesToTermsUnlessOfflineWithAnFrpChallengeWhereTheCarrierRuleApplies() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the FrpHelper singleton so it is rebuilt and sees the settings and package set
        // below, not state left by an earlier test.
        ReflectionHelpers.setStaticField(FrpHelper.class, "sInstance", null);
        // The starting state is FRP mode 1 in global settings, the setup-wizard package installed
        // and Wi-Fi connected. In that state next proceeds.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.SECURE_FRP_MODE, 1);
        PackageInfo suw = new PackageInfo();
        suw.packageName = "com.google.android.setupwizard";
        shadowOf(context.getPackageManager()).installPackage(suw);
        network(ConnectivityManager.TYPE_WIFI, true);
        WifiSettingsActivity activity = start();

        activity.findViewById(R.id.next_image).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.setupwizard.TERMSANDCONDITIONS", next.getAction());
        // Resolving the intent checks that the action belongs to TermsAndConditionsActivity, not
        // just that some intent was sent.
        assertEquals(TermsAndConditionsActivity.class.getName(),
                activity.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        // With Wi-Fi and mobile both disconnected, next starts nothing and a dialog titled with
        // the carrier message appears instead.
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, false);
        activity.findViewById(R.id.next_image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.carrier_not_allow_no_network),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // With a Google account the carrier rule does not apply.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.google"));
        activity.findViewById(R.id.next_image).performClick();
        assertEquals("com.teltario.setupwizard.TERMSANDCONDITIONS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back finishes the activity instead of starting anything.
        activity.findViewById(R.id.back_image).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onKddiTheAuRowStartsTheAuWifiTool() {
        // The carrier property is set before start, so the extra row is in place from the first
        // layout.
        SystemProperties.set("ro.carrier", "KDDI");
        WifiSettingsActivity activity = start();
        ListView list = fragment(activity).getListView();
        // The extra row is the first child of the list's parent. Its title must be visible, and a
        // click must start an activity in the package named below.
        android.view.View auRow = ((android.view.ViewGroup) list.getParent()).getChildAt(0);
        assertEquals(android.view.View.VISIBLE, auRow.findViewById(android.R.id.title).getVisibility());
        auRow.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kddi.android.au_wifi_connect", intent.getComponent().getPackageName());
    }
}
