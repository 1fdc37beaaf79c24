package com.teltario.setupwizard.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.frp.FrpClient;

/**
 * Helper class that stores the state of the Factory Reset Protection module, which can be initialized and queried by the
 * applications.
 *
 */
public class FrpHelper {

    /** Value wrapper class for FRP status. */
    public static class FrpStatus {
        public boolean challengeRequired = false;
        public boolean supported = false;

        @Override
        public String toString() {
            return "supported: " + supported + ", challengeRequired: " + challengeRequired;
        }
    }

    private static final String TAG = "AsusSetupWizard.FrpHelper";

    private static FrpHelper sInstance;

    private Context mContext;
    private final FrpClient mFrpClient;
    private FrpTask mFrpRequiredTask;

    /**
     * Requires a non-null context. Only the application context is kept, because the instance is
     * held in a static field and outlives any activity.
     */
    public FrpHelper(Context context) {
        super();

        mContext = context.getApplicationContext();
        mFrpClient = new FrpClient(mContext);
        // The background query starts at construction, so the status is often ready before the
        // first read.
        loadFrpStatus();
    }

    /**
     * initInstance must have run first, because sInstance is assigned only there.
     */
    public static FrpTask getFrpRequiredTask() {
        return sInstance.getFrpRequiredTaskImpl();
    }

    /** Check cached FRP status. */
    private FrpTask getFrpRequiredTaskImpl() {
        return mFrpRequiredTask;
    }

    /** Get FRP status synchronously. Calling this method on UI thread may cause ANR. */
    public static FrpStatus getFrpStatus() {
        FrpTask frpTask = getFrpRequiredTask();
        if (frpTask.getStatus() == AsyncTask.Status.FINISHED) {
        }
        FrpStatus frpStatus = null;
        try {
            // get() blocks until the task finishes. If it is interrupted or the task fails, the
            // error is logged and null is returned.
            frpStatus = frpTask.get();
        } catch (Exception e) {
            Log.w(TAG, "Get FRP error: " + e);
        }
        return frpStatus;
    }

    /** AsyncTask helper. */
    private class FrpTask extends AsyncTask<Void, Void, FrpStatus> {
        @Override
        protected FrpStatus doInBackground(Void... nothing) {
            FrpStatus status = new FrpStatus();
            try {
                status.challengeRequired = mFrpClient.isChallengeRequired();
                status.supported = mFrpClient.isChallengeSupported();
                Log.i(TAG, "FRP status: " + status);
            } catch (NullPointerException e) {
                Log.w(TAG, "Exception getting FRP challenge state", e);
                status.challengeRequired = true;
                status.supported = true;
            }
            return status;
        }
    }

    /**
     * Initialize the helper instance once for the whole application.
     */
    public static FrpHelper initInstance(Context context) {
        // Later calls ignore their context and return the first instance.
        if (sInstance == null) {
            Log.i(TAG, "initInstance");
            sInstance = new FrpHelper(context);
        }
        return sInstance;
    }

    /** Get if FRP check is required using the cached value. */
    public static boolean isChallengeRequired() {
        FrpStatus status = getFrpStatus();
        // A null status from a failed read counts as required.
        return (status == null) || status.challengeRequired;
    }

    /** Get if FRP is supported using the cached value. */
    public static boolean isChallengeSupported() {
        FrpStatus status = getFrpStatus();
        return (status == null) || status.supported;
    }

    /** Load FRP status asynchronously. */
    private FrpTask loadFrpStatus() {
        // Each call replaces the cached task, so readers afterwards wait for the new query rather
        // than the previous result.
        mFrpRequiredTask = new FrpTask();
        mFrpRequiredTask.execute();
        return mFrpRequiredTask;
    }

    /**
     * Update FRP status if possible (or load it the first time).
     */
    public static FrpTask updateChallengeRequired() {
        return sInstance.loadFrpStatus();
    }
}
