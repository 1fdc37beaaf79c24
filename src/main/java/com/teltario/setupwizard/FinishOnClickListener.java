/*
 * Click handler that finishes its DataCollectionActivity, closing that screen without starting
 * another.
 */
package com.teltario.setupwizard;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

    final DataCollectionActivity activity;

    FinishOnClickListener(DataCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
