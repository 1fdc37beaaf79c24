/*
 * Hosts the Wi-Fi step of the setup wizard: it lays out the header and the back and next buttons,
 * and puts a WifiSettingsFragment into the wifi_settings container. Its package-visible helpers
 * report whether Wi-Fi or mobile data is connected or connecting. They also decide from the SKU
 * and account checks whether the step may be left offline, and show a warning dialog. The click
 * listeners, which are not defined in this file, get this activity when they are created.
 */
package com.teltario.setupwizard;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.setupwizard.util.GoogleUtils;
import com.teltario.setupwizard.util.SetupUtils;

public class WifiSettingsActivity extends BaseActivity {

    private TextView headerText;
    private ImageView backImage;
    private ImageView nextImage;

    /**
     * Counts Wi-Fi first and mobile data only on devices that support the mobile network type. A
     * state of "connecting" also counts as connected.
     */
    final boolean isNetworkConnected() {
        ConnectivityManager conn = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isConnected = wifi.isConnectedOrConnecting();

        Log.i("WifiSettingsActivity", "isNetWorkConnected().wifi=" + isConnected);

        if (conn.isNetworkSupported(ConnectivityManager.TYPE_MOBILE)) {
            NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean data = mobile.isConnectedOrConnecting();
            Log.i("WifiSettingsActivity", "isNetWorkConnected().mobile=" + data);
            isConnected = isConnected || data;
        }

        return isConnected;
    }

    private void initViews() {
        headerText = findViewById(R.id.header_text);
        // Same header sizing as the welcome screen: the status bar plus the action bar height.
        headerText.setHeight(getStatusBarHeight() + getActionBarHeight());

        backImage = findViewById(R.id.back_image);
        nextImage = findViewById(R.id.next_image);

        backImage.setOnClickListener(new FinishClickListener(this));
        nextImage.setOnClickListener(new WifiNextClickListener(this));
    }

    /**
     * True only when the SKU is not CN, Google setup wizard is installed and no Google account
     * exists; then the step may not be left offline while an FRP challenge is required.
     */
    final boolean isNetworkRequired() {
        // The nested conditions give: CN SKU is allowed; otherwise, without the setup wizard,
        // allowed; otherwise allowed only when an account exists. For example, a non-CN device
        // with the wizard installed and no account gives isAllowed false, so this returns true.
        boolean isAllowed = SetupUtils.isSku("CN")
                ? true
                : !GoogleUtils.isGoogleSetupWizardInstalled(this)
                        ? true
                        : GoogleUtils.hasGoogleAccount(this);

        return !isAllowed;
    }

    final void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The only button is the "don't skip" one, and its click goes to PositiveClickListener
        // with this activity.
        builder.setTitle(
            R.string.carrier_not_allow_no_network).setMessage(
            R.string.carrier_not_allow_no_network_message).setPositiveButton(
            R.string.dont_skip,
            new PositiveClickListener(this)).create();
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WifiSettingsActivity", "display WifiSettingsActivity");

        setContentView(R.layout.setup_wifi);

        initViews();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace, rather than add, leaves only one Wi-Fi fragment in the container after this
        // commit.
        transaction.replace(R.id.wifi_settings, new WifiSettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume, so the title comes back after returning from another screen.
        getActionBar().setTitle(R.string.wifi_settings_network);
    }
}
