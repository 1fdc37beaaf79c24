/*
 * Static helpers for adding a Google account during device setup. launchGoogleAccountSetup asks
 * AccountManager to add a Google account with setup-wizard flags, then starts the returned sign-in
 * intent for a result on the given activity. The other helpers report whether any Google account
 * is already signed in and whether the Google setup wizard package is installed. Request and
 * result codes that the calling activities match in onActivityResult are kept in
 * AccountSetupConstants.
 */
package com.teltario.setupwizard.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class GoogleRelatedUtils {
    public static final int CALL_GOOGLESUW_REQUEST_CODE = 10011;
    public static final int START_GOOGLE_WRAP_REQUEST_CODE = 10010;

    private static final String TAG = "GoogleRelatedUtils";

    public static final class AccountSetupConstants {
        /**
         * The result of the action could be canceled, skipped or accomplished.
         */
        public static final int RESULT_CODE_CANCELED = Activity.RESULT_CANCELED;
        /**
         * Differs from both RESULT_CANCELED (0) and RESULT_OK (-1), so a "not now" choice can be
         * told apart from cancel and success.
         */
        public static final int RESULT_CODE_NOT_NOW = 1;
        public static final int RESULT_CODE_OK = Activity.RESULT_OK;

        /**
         * Whether or not to show skip button
         */
        public static final String ALLOW_SKIP = "allowSkip";

        /**
         * Whether or not the activity is launched at the beginning of OOBE
         */
        public static final String FIRST_RUN = "firstRun";

        /**
         * These request codes (10007, 10008, 10001) and the two at the top of the class (10010,
         * 10011) are all distinct, so a returning result maps to exactly one request.
         */
        public static final int REQUEST_CODE = 10007;
        public static final int REQUEST_CODE_GOOGLE_SERVICES = 10008;
        public static final int AUTO_DOWNLOAD_REQUEST_CODE = 10001;

        public static final String ACCOUNT_TYPE = "com.google";
    }

    /**
     * Returns at once, because addAccount works asynchronously. The callback later reads the
     * sign-in intent from the result bundle and launches it with REQUEST_CODE, so its outcome
     * arrives in this activity's onActivityResult.
     */
    public static void launchGoogleAccountSetup(final Activity activity, Bundle options) {

        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult can throw if the request was cancelled or failed; the catch below
                    // only prints the trace, and nothing is launched in that case.
                    Bundle result = future.getResult();
                    Intent googleSignInWorkFlow = result.getParcelable(AccountManager.KEY_INTENT);
                    // A result bundle without KEY_INTENT starts nothing.
                    if (googleSignInWorkFlow != null) {
                        activity.startActivityForResult(googleSignInWorkFlow,
                                AccountSetupConstants.REQUEST_CODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        AccountManager acctMgr = AccountManager.get(activity);

        // These are the additional or optional options allowed by the Google
        // SetupWizard
        Bundle optionsGoogle = new Bundle();
        optionsGoogle.putBoolean(AccountSetupConstants.FIRST_RUN, true);
        optionsGoogle.putBoolean("setupWizard", true);
        optionsGoogle.putBoolean(AccountSetupConstants.ALLOW_SKIP, true);
        optionsGoogle.putBoolean("useImmersiveMode", true);
        // allowSkip is also sent inside the nested "accountManagerOptions" bundle, in addition to
        // the top-level flag.
        Bundle optionsForGmsCore = new Bundle();
        optionsForGmsCore.putBoolean(AccountSetupConstants.ALLOW_SKIP, true);
        optionsGoogle.putBundle("accountManagerOptions", optionsForGmsCore);
        // With a null activity argument, AccountManager puts the sign-in intent into the result
        // bundle instead of starting it. With a null handler, the callback runs on the main
        // thread.
        acctMgr.addAccount(AccountSetupConstants.ACCOUNT_TYPE, null, null, optionsGoogle, null,
                callback, null);
    }

    private static void putBooleanExtra(Intent firedIntent, Bundle options, String name) {
        String bstr = options.getString(name);
        if (bstr != null && (bstr.equals("true") || bstr.equals("false"))) {
            firedIntent.putExtra(name, bstr.equals("true"));
        }
    }

    public static boolean hasGoogleAccountLogIn(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.google");
        // Both a null array and an empty array count as no account.
        if (accounts != null && accounts.length != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGoogleSetupWizardExist(Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean exist;
        try {
            // Only whether the call succeeds matters and the returned info is discarded; a package
            // that is not installed throws NameNotFoundException, which yields false.
            pm.getPackageInfo("com.google.android.setupwizard", PackageManager.GET_ACTIVITIES);
            exist = true;
        } catch (PackageManager.NameNotFoundException e) {
            exist = false;
        }
        Log.d(TAG, "Google setupwizard exist ? " + (exist ? "Yes" : "No"));
        return exist;
    }
}
