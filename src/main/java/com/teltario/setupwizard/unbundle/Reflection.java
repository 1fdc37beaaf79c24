package com.teltario.setupwizard.unbundle;

import android.os.IBinder;

import com.teltario.setupwizard.compat.NfcUtils;

/**
 * The fragment flow's name for the mobile data calls of compat.NfcUtils.
 */
public class Reflection {

    public static void setDataEnabled(IBinder phone, boolean enabled) {
        NfcUtils.setDataEnabled(phone, enabled);
    }

    public static boolean getDataEnabled(IBinder phone) {
        return NfcUtils.getDataEnabled(phone);
    }
}
