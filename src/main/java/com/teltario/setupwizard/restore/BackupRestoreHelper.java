/*
 * Keeps one process-wide helper that reads the recorded restore state from the restore preference
 * file and starts RestoreService with a chosen backup token. initInstance must run first, because
 * the static getState, hasAttemptedRestore and startRestore all go through sInstance, which stays
 * null until then. The instance holds the application context, so it is not tied to the activity
 * or fragment that created it.
 */
package com.teltario.setupwizard.restore;

import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_PREFERENCE;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_STATE;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_TOKEN;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Please call {@link BackupRestoreHelper#initInstance(Context)} before any other methods.
 */
public class BackupRestoreHelper {

    private static final String TAG = "SetupWizard.BackupRestoreHelper";
    /**
     * Set only by initInstance. A later call with another context keeps the first instance.
     */
    private static BackupRestoreHelper sInstance;
    private final Context mContext;

    private static SharedPreferences getLocalPreferences(Context context) {
        return context.getSharedPreferences(
                RESTORE_PREFERENCE, Context.MODE_PRIVATE);
    }

    public BackupRestoreHelper(Context context) {
        mContext = context;
    }

    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackupRestoreHelper(context.getApplicationContext());
        }
    }

    public static String getState() {
        return sInstance.getStateImpl();
    }

    private String getStateImpl() {
        // Returns null while RESTORE_STATE has never been written, for example before
        // RestoreActivity has stored any broadcast state.
        return getLocalPreferences(mContext).getString(RESTORE_STATE, null);
    }

    public static boolean hasAttemptedRestore() {
        // True once any state has been stored, whether "outOfTime", "finish" or "failed".
        return getState() != null;
    }

    public static void startRestore(long token) {

        sInstance.startRestoreImpl(token);
    }

    private void startRestoreImpl(long token) {

        // A failure to start the service is only logged, so the caller gets no signal.
        try {
            Intent intent = new Intent(mContext, RestoreService.class);
            intent.putExtra(RESTORE_TOKEN, token);
            mContext.startService(intent);
        } catch (Exception exp) {
            Log.e(TAG, "startRestoreImpl failed" + exp.getMessage());
        }

    }

}
