package com.teltario.setupwizard;

import android.view.View;

class WelcomeNextClickListener implements android.view.View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeNextClickListener(WelcomeActivity welcomeactivity) {
        activity = welcomeactivity;
    }

    public void onClick(View view) {
        // The step after the welcome screen is the keyboard modes screen.
        activity.goToNewInputMethod();
    }
}
