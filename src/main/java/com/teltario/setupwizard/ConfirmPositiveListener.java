package com.teltario.setupwizard;

import android.content.DialogInterface;

/**
 * Accepting the terms moves on to the Google setup step.
 */
class ConfirmPositiveListener implements DialogInterface.OnClickListener {
    final TermsAndConditionsActivity activity;

    ConfirmPositiveListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.goToGoogleSuw();
    }
}
