/*
 * Base class for the setup wizard screens. On create it makes the status bar translucent, applies
 * a status-bar adjustment through SetupConstants, calls FrpHelper.getInstance and locks small and
 * normal screens to portrait. On start it tries to switch NFC on where host card emulation is
 * supported. It then reads the user_setup_complete secure setting and, if that is nonzero,
 * launches the exit screen and finishes. On resume it sets up the action bar and hides the
 * navigation bar, and subclasses move between steps through the goTo methods, each of which fires
 * an implicit intent with a fixed action string.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.setupwizard.nfc.NfcUtils;
import com.teltario.setupwizard.util.FrpHelper;
import com.teltario.setupwizard.util.SetupConstants;

import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Applies the immersive hide-navigation flags now and registers a pre-draw listener that
     * reapplies them before every frame, so they come back whenever the system clears them.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        decorView.getViewTreeObserver().addOnPreDrawListener(
            new HideSystemUiListener(this, decorView)
        );
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the method then returns
     * 0 instead of throwing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void goToWelcome() {
        startAction("com.teltario.setupwizard.WELCOME");
    }

    public void goToNewInputMethod() {
        startAction("com.teltario.setupwizard.NEWINPUTWETHOD");
    }

    public void goToDataConnection() {
        startAction("com.teltario.setupwizard.DATACONNECTION");
    }

    public void goToWifiSetting() {
        startAction("com.teltario.setupwizard.WIFISETTING");
    }

    public void goToTermsAndConditions() {
        startAction("com.teltario.setupwizard.TERMSANDCONDITIONS");
    }

    public void goToGoogleSuw() {
        startAction("com.teltario.setupwizard.GOOGLESUW");
    }

    public void goToNewAsusAccount() {
        startAction("com.teltario.setupwizard.NewAsusAccount");
    }

    /**
     * Unlike the other steps, this one is started for a result with request code 70001, so the
     * answer comes back through onActivityResult of the calling activity.
     */
    public void goToSetupAccounts() {
        Intent intent = new Intent();
        intent.setAction("com.teltario.setupwizard.SETUPACCOUNTS");
        startActivityForResult(intent, 70001);
    }

    public void goToGoogleDrive() {
        startAction("com.teltario.setupwizard.GOOGLEDRIVE");
    }

    public void goToComplete() {
        startAction("com.teltario.setupwizard.COMPLETE");
    }

    public void goToExit() {
        startAction("com.teltario.setupwizard.EXIT");
    }

    /**
     * Uses the same exit action as goToExit but sets the guest_user extra to true.
     */
    public void exitAsGuestUser() {
        Intent intent = new Intent();
        intent.setAction("com.teltario.setupwizard.EXIT");
        intent.putExtra("guest_user", true);
        startActivity(intent);
    }

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource and converts it to
     * whole pixels.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        return getResources().getDimensionPixelSize(typedValue.resourceId);
    }

    /**
     * The intent is limited to the package only, so any activity in that package matches; a null
     * or empty result gives false.
     */
    public boolean hasActivitiesInPackage(String pkg) {
        Intent intent = new Intent().setPackage(pkg);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> ri = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (ri != null && ri.size() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * The system picks the activity whose filter declares this action; startActivity throws
     * ActivityNotFoundException when none matches.
     */
    public void startAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        startActivity(intent);
    }

    /**
     * Only FLAG_TRANSLUCENT_STATUS is set or cleared and other window flags are kept; the change
     * takes effect only once setAttributes is called.
     */
    public void setStatusBarTranslucent(boolean makeTranslucent) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (makeTranslucent) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent(true);

        SetupConstants.adjustStatusBar(this, 62849024);

        Log.i("BaseActivity", "StatusBarManager.DISABLE_MASK");

        // Only the call matters here, because the returned instance is not kept.
        FrpHelper.getInstance(this);

        // Small and normal screens are locked to portrait
        if ((getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Large and xlarge layouts (size values 3 and 4, above NORMAL's 2) may rotate freely.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Runs on every resume, so the flags are restored after returning from another screen;
        // each call adds one more pre-draw listener.
        hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PackageManager pm = getPackageManager();
        // Enabling is tried only when NFC, a default adapter and host card emulation are all
        // present; any exception is logged so startup goes on.
        if (pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                if (adapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                    if (!adapter.isEnabled()) {
                        NfcUtils.enableNfc(adapter);
                        Log.i("BaseActivity", "Nfc is enabled");
                    }
                }
            } catch (Exception e) {
                Log.w("BaseActivity", "Nfc enable failed!", e);
            }
        }
        // The setting defaults to 0 when it is absent, so a missing value counts as not completed.
        boolean userSetupCompleted =
            0 != Settings.Secure.getInt(getContentResolver(),
                                        "user_setup_complete", 0);

        if (userSetupCompleted) {
            Log.i("BaseActivity", "USER_SETUP completed");

            // The exit screen is started first, then finish removes this screen so Back does not
            // return to the wizard.
            goToExit();

            finish();
        }
    }
}
