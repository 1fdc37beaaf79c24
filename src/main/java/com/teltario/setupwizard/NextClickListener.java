package com.teltario.setupwizard;

import android.view.View;

class NextClickListener implements android.view.View.OnClickListener {
    final WelcomeActivity activity;

    NextClickListener(WelcomeActivity welcomeactivity) {
        activity = welcomeactivity;
    }

    public void onClick(View view) {
        // The step after the welcome screen is the keyboard modes screen.
        activity.goToNewInputMethod();
    }
}
