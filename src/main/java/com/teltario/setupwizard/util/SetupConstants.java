/*
 * Holds static setup wizard settings and helpers that change system state: status bar disable
 * flags, a zero-size overlay window, a persistent system property marking the wizard active, and a
 * package check for ODM devices. The status bar manager and the overlay window are cached in
 * static fields, so removeOverlayView does anything only after addOverlayView has run.
 */
package com.teltario.setupwizard.util;

import android.app.StatusBarManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class SetupConstants {
    /**
     * True only when ro.debuggable reads 1; a missing property reads 0, giving false.
     */
    public static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;

    public static boolean sSkipSetupWizard = false;
    public static boolean sAllowCancel = false;
    public static boolean sEnableWifi = true;
    public static CharSequence[] sOdmModels = {
        "Z00D",  "Z008",  "Z00A",  "Z00E",
        "Z00L",  "Z00T",  "Z00RD", "Z00W",
        "Z00U",  "Z00M",  "Z00X",  "Z00SD",
        "Z00VD", "P01M",  "P022",  "P024",
        "P023",  "P01Z",  "P01Y",  "P01W",
        "P01V",  "P021",  "P01T",  "P001",
        "Z011",  "P002",  "Z010",  "Z00YD", 
        "Z014D", "Z013D"

    };

    public static int sCounter = 0;

    private static StatusBarManager mStatusBarManager;
    public static void adjustStatusBar(Context context, int flag) {
        // Fetched from the first context passed in and reused on later calls.
        if (mStatusBarManager == null) {
             mStatusBarManager =
                     (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
        }
        // Each call passes a new disable bitmask, replacing the one set before; 0 disables
        // nothing.
        mStatusBarManager.disable(flag);
        Log.i("AsusSetupWizard.Constants", "adjustStatusBarLocked : " + flag);
    }

    public static void setStatusBarFlags(Context context, int flag) {
        adjustStatusBar(context, flag);
    }

    static View mOverlayView = null;
    static WindowManager.LayoutParams mOverlayLayoutParams = null;
    static WindowManager mWindowManager = null;
    public static void addOverlayView(Context context) {
        mOverlayView = new View(context);
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        mOverlayLayoutParams.screenOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        // Zero size plus the not-focusable and not-touchable flags keep the window invisible and
        // let input pass through to the windows below.
        mOverlayLayoutParams.width = 0;
        mOverlayLayoutParams.height = 0;
        mOverlayLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Each call makes a new view and overwrites the stored reference, so removeOverlayView can
        // only remove the latest one.
        mWindowManager.addView(mOverlayView, mOverlayLayoutParams);
    }

    public static void removeOverlayView() {
        if (mWindowManager != null) {
            synchronized (mWindowManager) {
                mWindowManager.removeViewImmediate(mOverlayView);
                // Clearing the manager turns a second removal call into a no-op.
                mWindowManager = null;
            }
        }
    }

    public static void setSetupWizardActive(boolean isActive) {
        try {
            // A persist. property keeps its value across reboots; any failure to set it is
            // swallowed.
            SystemProperties.set("persist.sys.setupwizard.active", String.valueOf(isActive));
        } catch (Exception ignored) {
        }

    }

    /**
     * The device counts as ODM unless the package com.teltario.as is installed.
     */
    public static boolean isOdmDevice(Context context) {
        // Starts true and turns false only when the package lookup succeeds.
        boolean isOdm = true;
        PackageManager pm = context.getPackageManager();
        try{
            pm.getPackageInfo("com.teltario.as", PackageManager.GET_ACTIVITIES);
            isOdm = false;
        } catch(PackageManager.NameNotFoundException e) {}
        Log.i("SetupWizard.Constants", isOdm ? "The device is ODM" : "The device is Not ODM");

        return isOdm;
    }
}
