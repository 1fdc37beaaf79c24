package com.teltario.setupwizard.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.teltario.setupwizard.util.SetupUtils;

/**
 * The fragment flow's names for the checks in SetupUtils, plus the checks only that flow makes.
 */
public class CheckDeviceProperty {

    public static boolean isSpecificSKU(String sku) {
        return SetupUtils.isSku(sku);
    }

    public static boolean isAsusKeyBoardAvailable(Context context) {
        return SetupUtils.isVendorKeyboardAvailable(context);
    }

    public static boolean isAbleToMakePhoneCall(Context context) {
        return SetupUtils.isHintSupported(context);
    }

    /**
     * True when the keyboard's input mode service (com.teltario.ime.api.ISelectInputMode) resolves.
     */
    public static boolean isNewIMEInterface(Context context) {
        Intent intent = new Intent("com.teltario.ime.api.ISelectInputMode");
        intent.setPackage("com.teltario.ime");
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    public static boolean isMobileNetworkSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isWifiOnly() {
        return "wifi-only".equals(SystemProperties.get("ro.carrier"));
    }

    /**
     * True for the dual and triple SIM configurations of persist.radio.multisim.config.
     */
    public static boolean isMultiSimEnabled() {
        String config = SystemProperties.get("persist.radio.multisim.config");
        return "dsds".equals(config) || "dsda".equals(config) || "tsts".equals(config);
    }

    /**
     * The analytics setting is the data collection choice that DataCollectionSettings (and the
     * wizard's exit) store; it exists once either has run.
     */
    public static boolean isAsusAnalyticsSettingExist(Context context) {
        return !TextUtils.isEmpty(SystemProperties.get(DataCollectionSettings.ENDUSER_DIALOG_PROPERTY));
    }
}
