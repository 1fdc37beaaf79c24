/*
 * Content observer that, on each change notification, rereads whether the data connection is
 * enabled and passes that value to updateDataConnectionState.
 */
package com.teltario.setupwizard;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

class DataConnectionObserver extends ContentObserver {

    final DataConnectionActivity activity;

    DataConnectionObserver(DataConnectionActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.v("DataConnectionActivity", "onChange");
        // selfChange is ignored; the state is always read fresh from the activity.
        activity.updateDataConnectionState(activity.isDataConnectionEnabled());
    }
}
