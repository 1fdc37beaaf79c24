package com.teltario.setupwizard.compat;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

/**
 * Calls into framework members that not every build has: the vendor ones are reached by
 * reflection, and answer false or do nothing where the build lacks them.
 */
public class FrameworkCompat {
    private static final String TAG = "SetupWizard.FrameworkCompat";

    /**
     * UserInfo.isSnapView() where the build has it; false elsewhere.
     */
    public static boolean isSnapView(UserInfo user) {
        try {
            return (Boolean) UserInfo.class.getMethod("isSnapView").invoke(user);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Turns the user's mobile data setting on or off for the default data subscription. phone is
     * the "phone" service binder.
     */
    public static void setDataEnabled(IBinder phone, boolean enabled) {
        try {
            ITelephony.Stub.asInterface(phone).setDataEnabledForReason(
                    SubscriptionManager.getDefaultDataSubscriptionId(),
                    TelephonyManager.DATA_ENABLED_REASON_USER, enabled,
                    ActivityThread.currentOpPackageName());
        } catch (RemoteException e) {
            Log.w(TAG, "setDataEnabled failed", e);
        }
    }

    /**
     * The user's mobile data setting for the default data subscription; false when the phone
     * service cannot be reached.
     */
    public static boolean getDataEnabled(IBinder phone) {
        try {
            return ITelephony.Stub.asInterface(phone)
                    .isUserDataEnabled(SubscriptionManager.getDefaultDataSubscriptionId());
        } catch (RemoteException e) {
            Log.w(TAG, "getDataEnabled failed", e);
            return false;
        }
    }

    /**
     * True where PackageManager has the vendor's customizedByLangcode(String).
     */
    public static boolean supportsLangcodeCustomization() {
        try {
            PackageManager.class.getMethod("customizedByLangcode", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * PackageManager.customizedByLangcode(langcode); call it only when
     * supportsLangcodeCustomization() is true.
     */
    public static void customizedByLangcode(PackageManager pm, String langcode) {
        try {
            PackageManager.class.getMethod("customizedByLangcode", String.class).invoke(pm, langcode);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "customizedByLangcode failed", e);
        }
    }
}
