/*
 * Keeps one process-wide helper that starts a background query of the FRP client's challenge state
 * as soon as it is created. getInstance must run first; the static getters then reach the helper's
 * task through sInstance, and getFrpStatus blocks on that task's result. isChallengeRequired
 * builds on getFrpStatus and treats a missing result as requiring the challenge.
 */
package com.teltario.setupwizard.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.frp.FrpClient;

public class FrpHelper {
    private static FrpHelper sInstance;
    /**
     * Package-private so FrpStatusTask can query it from its worker thread.
     */
    final FrpClient mFrpClient;
    private Context mContext;
    private FrpStatusTask mStatusTask;

    /**
     * Reads the task through sInstance, so getInstance must have been called first.
     */
    public static FrpStatusTask getSharedStatusTask() {
        return sInstance.getStatusTask();
    }


    private FrpStatusTask getStatusTask() {
        return mStatusTask;
    }

    public static FrpStatus getFrpStatus() {
        FrpStatusTask task = getSharedStatusTask();
        if (task.getStatus() == AsyncTask.Status.FINISHED) {
        }
        // Waits for the task if it has not finished yet
        FrpStatus status = null;
        // Once the task has finished, get returns its result at once; any failure or interruption
        // is logged and leaves status null.
        try {
            status = task.get();
        } catch (Exception e) {
            Log.w("AsusSetupWizard.FrpHelper", "Get FRP error: " + e);
        }
        return status;
    }



    public FrpHelper(Context context) {
        // The helper is stored statically, so it keeps the application context rather than the
        // caller's.
        mContext = context.getApplicationContext();
        mFrpClient = new FrpClient(mContext);

        startStatusTask();
    }

    private FrpStatusTask startStatusTask() {
        mStatusTask = new FrpStatusTask(this);
        // The query starts at construction, so later getFrpStatus calls only wait for a result
        // that is already on its way.
        mStatusTask.execute(new Void[]{});
        return mStatusTask;
    }

    public static boolean isChallengeRequired() {
        FrpStatus status = getFrpStatus();
        // A null status, from a failed wait, counts as requiring the challenge.
        return status == null || status.challengeRequired;
    }

    public static FrpHelper getInstance(Context context) {
        // Only the first call creates the helper and starts the query; later calls return it and
        // ignore their context.
        if (sInstance == null) {
            Log.i("AsusSetupWizard.FrpHelper", "initInstance");
            sInstance = new FrpHelper(context);
        }
        return sInstance;
    }
}
