/*
 * Answers two questions about the device: whether an account of type "com.google" exists, asked
 * through AccountManager, and whether the Google setup wizard package is installed, asked through
 * PackageManager.
 */
package com.teltario.setupwizard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleUtils {
    public static int sGoogleFlag = 0;

    public static boolean hasGoogleAccount(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.google");

        // A null array and an empty one both give false.
        return accounts != null && accounts.length != 0;
    }

    public static boolean isGoogleSetupWizardInstalled(Context context) {
        PackageManager packageManager;
        boolean exist = false;
        String pkgName = "com.google.android.setupwizard";
        packageManager = context.getPackageManager();

        try {
            // The returned info is unused; only whether the lookup throws decides the answer.
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            exist = true;
        } catch (PackageManager.NameNotFoundException e) {
            exist = false;
        }

        Log.d("GoogleRelatedUtils", "Google setupwizard exist ? " + (exist?"Yes":"No"));

        return exist;
    }

}
