package com.teltario.setupwizard.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.teltario.setupwizard.AsusAccountFragment;

public class SetupUtils {
    /**
     * System property that names the build's SKU (WW, CN, ATT, US ...).
     */
    public static final String SKU_PROPERTY = "ro.config.sku";

    /**
     * Compared without case. A missing property matches no SKU.
     */
    public static boolean isSku(String sku) {
        return sku.equalsIgnoreCase(SystemProperties.get(SKU_PROPERTY));
    }

    /**
     * The carrier builds are SKUs, so this is isSku under the name the account screens use.
     */
    public static boolean isCarrier(String carrier) {
        return isSku(carrier);
    }

    /**
     * True when the vendor keyboard com.teltario.ime/.IME is installed, enabled or not.
     */
    public static boolean isVendorKeyboardAvailable(Context context) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo imi : imm.getInputMethodList()) {
            if ("com.teltario.ime/.IME".equals(imi.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The special region is China: the country code in ro.config.versatility contains CN. There a
     * locale pick leaves the enabled keyboards alone.
     */
    public static boolean isSpecialRegion(Context context) {
        return SystemProperties.get("ro.config.versatility").contains("CN");
    }

    /**
     * The emergency call hint needs a device that can make voice calls.
     */
    public static boolean isHintSupported(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isVoiceCapable();
    }

    /**
     * Account setup is on only where an activity answers the product register action.
     */
    public static boolean isAccountSetupEnabled(Context context) {
        Intent intent = new Intent("com.teltario.accounts.productregister");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Done once an account of the vendor's account type exists.
     */
    public static boolean isAccountSetupDone(Context context) {
        return AccountManager.get(context)
                .getAccountsByType(AsusAccountFragment.ACCOUNT_TYPE).length > 0;
    }
}
