/*
 * Timer task that calls enableTalkback on the welcome activity; it runs on the Timer's background
 * thread, not the UI thread.
 */
package com.teltario.setupwizard;

import java.util.TimerTask;

class WelcomeTimerTask extends TimerTask {
    final WelcomeActivity welcomeActivity;

    WelcomeTimerTask(WelcomeActivity welcomeactivity) {
        super();
        welcomeActivity = welcomeactivity;
    }

    public void run() {
        welcomeActivity.enableTalkback();
    }
}
