package com.teltario.setupwizard;

import android.view.View;

/**
 * The hint image is the emergency call: back to the call already going on, else the emergency
 * dialer.
 */
class HintClickListener implements android.view.View.OnClickListener {
    final WelcomeActivity activity;

    HintClickListener(WelcomeActivity welcomeactivity) {
        activity = welcomeactivity;
    }

    public void onClick(View view) {
        if (activity.isInEmergencyCall())
            activity.showInCallScreenOff();
        else
            activity.launchEmergencyDialer();
    }
}
