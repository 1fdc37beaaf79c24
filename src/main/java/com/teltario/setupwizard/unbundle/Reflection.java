package com.teltario.setupwizard.unbundle;

import android.os.IBinder;

import com.teltario.setupwizard.compat.FrameworkCompat;

/**
 * The fragment flow's name for the mobile data calls of compat.FrameworkCompat.
 */
public class Reflection {

    public static void setDataEnabled(IBinder phone, boolean enabled) {
        FrameworkCompat.setDataEnabled(phone, enabled);
    }

    public static boolean getDataEnabled(IBinder phone) {
        return FrameworkCompat.getDataEnabled(phone);
    }
}
