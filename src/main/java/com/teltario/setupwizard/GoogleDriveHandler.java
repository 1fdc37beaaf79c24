/*
 * Handler that reacts only to messages whose what is 9 and reports a true result through the
 * static GoogleDriveActivity.onDriveResult; other messages are ignored.
 */
package com.teltario.setupwizard;

import android.os.Handler;
import android.os.Message;

class GoogleDriveHandler extends Handler {

    final GoogleDriveActivity activity;

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread.
     */
    GoogleDriveHandler(GoogleDriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 9)
            GoogleDriveActivity.onDriveResult(Boolean.TRUE, activity);
    }
}
