/*
 * Robolectric tests for RestoreService and RestoreActivity. The service is started with a
 * restore_token extra and reports by broadcasting the restore action with a restore_state string;
 * runService returns the last such broadcast. Restore sets come from ShadowBackupManager or, in
 * one test, from the RefusingSession shadow. The static RESTORE_TRY_COUNT is zeroed first so retry
 * counts start clean. The activity tests send it the same broadcast, then check its result code,
 * the restore_preference store, the status-bar disable flags and the service it starts.
 */
package com.teltario.setupwizard.restore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.StatusBarManager;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.RestoreSession;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowBackupManager backup;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.BACKUP");
        // Restore sets added through this shadow are the ones the service lists.
        backup = shadowOf(new BackupManager(app));
        // Static, so a retry count left by another test would shift the point where outOfTime is
        // reached.
        Constants.RESTORE_TRY_COUNT = 0;
    }

    /** Starts the service for a token and returns the restore_state it broadcast last. */
    private Intent runService(long token) {
        // startCommand passes flags 0 and start id 1. Idling lets the service finish and send its
        // broadcast.
        Robolectric.buildService(RestoreService.class,
                new Intent().putExtra("restore_token", token)).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts, because earlier runs in the same test leave theirs in
        // the list.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.teltario.setupwizard.restore", last.getAction());
        return last;
    }

    private String state(long token) {
        return runService(token).getStringExtra("restore_state");
    }

    @Test
    public void serviceListsTheSetsAndRestoresTheChosenOne() {
        // Token -1 finishes at once, and token 0 with no sets available reports a new device.
        assertEquals("finish", state(-1));
        assertEquals("newDevice", state(0));

        backup.addAvailableRestoreSets(11L, Arrays.asList("com.example.a"));
        // Set 12 is added with the extra argument 1, and it is the set whose restore later reports
        // failed.
        backup.addAvailableRestoreSets(12L, Arrays.asList("com.example.b"), 1);
        Intent prepared = runService(0);
        assertEquals("prepared", prepared.getStringExtra("restore_state"));
        Bundle data = prepared.getBundleExtra("data");
        // Tokens travel as strings, and their order is not checked, hence containsAll.
        List<String> tokens = data.getStringArrayList("restore_token");
        assertEquals(2, data.getStringArrayList("restore_name").size());
        assertTrue(tokens.containsAll(Arrays.asList("11", "12")));

        assertEquals("finish", state(11));
        assertEquals("failed", state(12));
    }

    @Test
    public void aNullAnswerIsRetriedThreeTimesThenOutOfTime() {
        // A null answer for the sets is retried: three retry reports, then outOfTime on the
        // fourth, with the counter back at 0.
        backup.setNullAvailableRestoreSets(true);
        assertEquals("retry", state(0));
        assertEquals("retry", state(0));
        assertEquals("retry", state(0));
        assertEquals("outOfTime", state(0));
        assertEquals(0, Constants.RESTORE_TRY_COUNT);
    }

    /** A backup transport that refuses the request for the sets, or fails it with failure. */
    @Implements(RestoreSession.class)
    public static class RefusingSession {
        /**
         * Static and shared across runs, so the test sets it to null before its first run.
         */
        static RuntimeException failure;

        @Implementation
        protected int getAvailableRestoreSets(RestoreObserver observer) {
            if (failure != null) throw failure;
            // A non-zero return refuses the request.
            return 1;
        }
    }

    @Test
    @Config(shadows = RefusingSession.class)
    public void aRefusedRequestIsRetriedByTheObserverAndAFailedOneIsOutOfTime() {
        RefusingSession.failure = null;
        // A refusal gives retry, and a thrown failure gives outOfTime at once.
        assertEquals("retry", state(0));
        RefusingSession.failure = new IllegalStateException("transport gone");
        assertEquals("outOfTime", state(0));
    }

    private ActivityController<RestoreActivity> startActivity() {
        Bundle data = new Bundle();
        // One set, named "Phone backup" with token 11, in the same keys the prepared broadcast
        // carries.
        data.putStringArrayList("restore_name", new ArrayList<>(Arrays.asList("Phone backup")));
        data.putStringArrayList("restore_token", new ArrayList<>(Arrays.asList("11")));
        ActivityController<RestoreActivity> controller = Robolectric.buildActivity(RestoreActivity.class,
                new Intent(app, RestoreActivity.class).putExtra("data", data)).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private void broadcast(String state) {
        app.sendBroadcast(new Intent("com.teltario.setupwizard.restore")
                .putExtra("restore_state", state).putExtra("restore_token", 11L));
        shadowOf(getMainLooper()).idle();
    }

    private SharedPreferences restorePrefs() {
        return app.getSharedPreferences("restore_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void pickingASetRestoresItAndFinishSetsTheResult() {
        ActivityController<RestoreActivity> controller = startActivity();
        Activity activity = controller.get();
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
        // The activity applies these raw flags to the status bar while shown. Stopping it puts
        // them back to DISABLE_NONE.
        assertEquals(62849024, statusBar.getDisableFlags());

        Button picker = activity.findViewById(R.id.btn_restore_select);
        assertEquals(app.getString(R.string.restore_select_button_text), picker.getText().toString());
        picker.performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(popup).getView();
        // The picker shows two rows for one set, and row 1 is "Phone backup".
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertEquals("Phone backup", picker.getText().toString());

        // Next swaps in RestoreProcessFragment and starts RestoreService for token 11.
        activity.findViewById(R.id.restore_select_next).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.restore_fragment_container)
                instanceof RestoreProcessFragment);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RestoreService.class.getName(), service.getComponent().getClassName());
        assertEquals(11L, service.getLongExtra("restore_token", 0));

        // A failed restore still ends with RESULT_OK and records failed in restore_preference.
        broadcast("failed");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("failed", restorePrefs().getString("restore_state", null));
        controller.pause().stop();
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.getDisableFlags());
    }

    @Test
    public void outOfTimeKeepsTheTokenAndSetsNoResult() {
        // outOfTime finishes with RESULT_CANCELED and keeps the state and token 11 in the
        // preferences. No service has started, since nothing was picked.
        Activity activity = startActivity().get();
        broadcast("outOfTime");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("outOfTime", restorePrefs().getString("restore_state", null));
        assertEquals(11L, restorePrefs().getLong("restore_token", 0));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
