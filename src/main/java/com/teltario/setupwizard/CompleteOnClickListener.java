/*
 * Click handler that moves its DataCollectionActivity on to the completion step through
 * goToComplete.
 */
package com.teltario.setupwizard;

import android.view.View;

class CompleteOnClickListener implements View.OnClickListener {

    final DataCollectionActivity activity;

    CompleteOnClickListener(DataCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.goToComplete();
    }
}
