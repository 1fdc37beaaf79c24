/*
 * Runs one restore-set query or restore per service instance and reports each stage as a broadcast
 * to this package, carrying the state, an optional data bundle and the token. With token 0 it
 * lists the available sets and sends "prepared" with their names and tokens. With token -1 it
 * sends "finish" at once. With any other token it calls restoreAll and later sends "finish" or
 * "failed". A null answer about the sets sends "retry" while the shared RESTORE_TRY_COUNT is below
 * 3, and "outOfTime" after that. The session is ended and the service stopped once an outcome is
 * reached.
 */
package com.teltario.setupwizard.restore;

import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_NAME;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_STATE;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_TOKEN;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_VALUE_FINISH;
import static com.teltario.setupwizard.utils.Constants.RESTORE_TRY_COUNT;

import android.app.Service;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.RestoreSession;
import android.app.backup.RestoreSet;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreService extends Service {

    private static final String TAG = "RestoreService";
    private RestoreSession mRestoreSession;
    /**
     * Only the first start command of this instance begins work. Later starts are ignored until
     * the service is destroyed and created again.
     */
    private final AtomicBoolean mRestoreStarted = new AtomicBoolean(false);
    private long mSpecifiedToken = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Restore service started");
        Log.d(TAG, "mRestoreStarted = " + mRestoreStarted);

        synchronized (mRestoreStarted) {
            if (!mRestoreStarted.get()) {
                if (intent != null) {
                    // With a null intent the token stays 0, so the run only lists sets.
                    mSpecifiedToken = intent.getLongExtra(RESTORE_TOKEN, 0);
                }

                prepareRestore();
                mRestoreStarted.set(true);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    private void prepareRestore() {
        Log.i(TAG,"prepareRestore");
        // -1 is the placeholder token from RestoreSelectFragment. The method returns before the
        // try, so no session is opened.
        if (mSpecifiedToken == -1) {
            setState(RESTORE_VALUE_FINISH, null);
            return;
        }

        mRestoreSession = null;
        try {
            BackupManager bm = new BackupManager(this);
            mRestoreSession = beginRestoreSession(bm);
            if (mRestoreSession == null) {
                Log.d(TAG, "No restore session");
                setState("outOfTime", null);
                // The counter is reset so that a later attempt starts its retries from zero.
                RESTORE_TRY_COUNT = 0;
                return;
            }
            // The sets themselves arrive later through restoreObserver. A refused request counts
            // as a null answer, which the observer retries or reports as outOfTime.
            int returnCode = mRestoreSession.getAvailableRestoreSets(restoreObserver);
            if (returnCode != 0) {
                restoreObserver.restoreSetsAvailable(null);
            }
        } catch (Exception e) {
            Log.d(TAG, "error preparing restore" + e);
            // Only an exception raised after a session was opened sends "outOfTime" and ends that
            // session.
            if (mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
                mRestoreSession = null;
                setState("outOfTime", null);
            }
        } finally {
            // A listing-only session for token 0 is ended here. For a real restore the session is
            // left open, and the service running, for restoreAll; restoreSetsAvailable or
            // restoreFinished ends both.
            if (mSpecifiedToken == 0 && mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
            }
            if (mSpecifiedToken == 0 || mRestoreSession == null) {
                stopSelf();
            }
        }
    }

    private RestoreObserver restoreObserver = new RestoreObserver() {

        @Override
        public void restoreSetsAvailable(final RestoreSet[] result) {
            Log.i(TAG, "restoreSetsAvailable. result = " + result);
            if (result == null) {
                // The counter is static and shared across instances. Starting from 0, three null
                // answers send "retry" and raise it to 1, 2 and 3. The fourth sends "outOfTime"
                // and resets it to 0.
                if (RESTORE_TRY_COUNT < 3) {
                    setState("retry", null);
                    RESTORE_TRY_COUNT++;
                } else {
                    setState("outOfTime", null);
                    RESTORE_TRY_COUNT = 0;
                }
            } else if (result.length == 0) {
                // An empty, non-null answer means there are no backups, reported as "newDevice".
                setState("newDevice", null);
            } else {
                if (mSpecifiedToken == 0) {
                    ArrayList<String> names = new ArrayList<>();
                    ArrayList<String> tokens = new ArrayList<>();

                    if (result != null) {
                        for (RestoreSet restoreSet: result) {
                            names.add(restoreSet.name);
                            // Tokens travel as decimal strings in a string list.
                            // RestoreSelectFragment parses them back with Long.parseLong.
                            tokens.add(restoreSet.token + "");
                        }
                    }

                    Bundle data = new Bundle();
                    data.putStringArrayList(RESTORE_NAME, names);
                    data.putStringArrayList(RESTORE_TOKEN, tokens);
                    setState(RestoreUtils.RESTORE_VALUE_PREPARED, data);

                } else {
                    // Uses the same observer, so restoreFinished below receives the outcome.
                    mRestoreSession.restoreAll(mSpecifiedToken, restoreObserver);
                }
            }
            // A real restore that got no sets to restore from ends here.
            if (mSpecifiedToken != 0 && (result == null || result.length == 0)) {
                mRestoreSession.endRestoreSession();
                stopSelf();
            }
        }

        @Override
        public void restoreStarting(int numPackages) {
            Log.i(TAG, "restore starting,numPackages = " + numPackages);
        }

        @Override
        public void onUpdate(int nowBeingRestored, String currentPackage) {
            Log.i(TAG, "restore updating,nowBeingRestored = " + nowBeingRestored
                    + ",currentPackage" + currentPackage);
        }

        @Override
        public void restoreFinished(int error) {
            Log.i(TAG, "restoreFinished,error = " + error);
            // 0 means success. Any other code is reported as "failed".
            if (error == 0) {
                setState(RestoreUtils.RESTORE_VALUE_FINISH, null);
            } else {
                setState(RestoreUtils.RESTORE_VALUE_FAIL, null);
            }
            if (mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
            }
            stopSelf();
        }

    };

    private void setState(String state, Bundle data) {
        Intent intent = new Intent("com.teltario.setupwizard.restore");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(RESTORE_STATE, state);
        intent.putExtra("data", data);
        // The token goes on every state. RestoreActivity stores it when the state is "outOfTime".
        intent.putExtra(RESTORE_TOKEN, mSpecifiedToken);
        sendBroadcast(intent);
    }

    private RestoreSession beginRestoreSession(BackupManager backupManager) {
        RestoreSession session = null;
        Class cls = backupManager.getClass();
        try {
            // Calls the public no-argument beginRestoreSession by reflection. Any of the four
            // caught reflection exceptions is printed and yields null, which prepareRestore
            // reports as "outOfTime".
            Method method = cls.getMethod("beginRestoreSession");
            session = (RestoreSession)method.invoke(backupManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return  session;
    }

}
