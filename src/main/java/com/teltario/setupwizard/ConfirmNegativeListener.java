package com.teltario.setupwizard;

import android.content.DialogInterface;

/**
 * Declining only closes the dialog; the terms screen stays.
 */
class ConfirmNegativeListener implements DialogInterface.OnClickListener {
    final TermsAndConditionsActivity activity;

    ConfirmNegativeListener(TermsAndConditionsActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
