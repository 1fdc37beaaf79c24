/*
 * Click handler that goes from the input method step to the data connection step and leaves the
 * current activity on the back stack.
 */
package com.teltario.setupwizard;

import android.view.View;

class NewInputMethodNextListener implements View.OnClickListener {

    final NewInputMethodActivity activity;

    NewInputMethodNextListener(NewInputMethodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.goToDataConnection();
    }
}
