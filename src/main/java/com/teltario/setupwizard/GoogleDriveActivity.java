package com.teltario.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The Drive step. Its result comes to GoogleDriveHandler as message 9; with no Drive backup
 * service to ask on this device, the result is sent at once.
 */
public class GoogleDriveActivity extends BaseActivity {

    private GoogleDriveHandler mHandler;

    static void onDriveResult(Boolean result, GoogleDriveActivity activity) {
        Log.i("GoogleDriveActivity", "Drive result: " + result);
        activity.startActivity(new Intent(activity, DataCollectionActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new GoogleDriveHandler(this);
        mHandler.sendEmptyMessage(9);
    }
}
