/*
 * Click handler that finishes its NewInputMethodActivity, closing the input method step without
 * moving on.
 */
package com.teltario.setupwizard;

import android.view.View;

class NewInputMethodFinishListener implements View.OnClickListener {

    final NewInputMethodActivity activity;

    NewInputMethodFinishListener(NewInputMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
