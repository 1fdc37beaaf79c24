package com.teltario.setupwizard;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button of the no-network dialog: leaves the terms screen, back to the Wi-Fi step.
 */
class NetworkDialogListener implements DialogInterface.OnClickListener {
    final TermsAndConditionsActivity activity;

    NetworkDialogListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Log.i("TermsAndConditionsActivity", "NetworkDialog Positive button");
        activity.finish();
    }
}
