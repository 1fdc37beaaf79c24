/*
 * Tests the data collection notice activity. It shows a dialog that ignores back and outside
 * touches while the status bar is disabled, and it enables OK only once the text is scrolled to
 * its end. On OK it saves the choice to the wizard's preferences and to the end-user dialog
 * property, then closes to HOME. A policy link opens a second dialog whose WebView hides its
 * progress bar when loading completes and swaps to an error text on failure. An existing property
 * value, or a user who has already seen the notice, makes the activity close to HOME at once,
 * checked by the same assertions in assertClosedToHome.
 */
package com.teltario.setupwizard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionNoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The preference file the wizard's screens read and write, shared with the activity under
     * test.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Reads the disable flags last set through StatusBarManager, as recorded by Robolectric's
     * shadow.
     */
    private int statusBarFlags() {
        return ((ShadowStatusBarManager) Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE)))
                .getDisableFlags();
    }

    /**
     * Runs setup() and then idles the main looper, so work the activity posts is done before the
     * test looks.
     */
    private Activity start() {
        Activity activity = Robolectric.buildActivity(SetupWizardDataCollectionFotaActivity.class)
                .setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The activity disabled itself, went HOME, finished and gave the status bar back. */
    private void assertClosedToHome(Activity activity) {
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SetupWizardDataCollectionFotaActivity.class)));
        assertEquals(StatusBarManager.DISABLE_NONE, statusBarFlags());
    }

    @Test
    public void okIsEnabledAtTheBottomAndSavesTheChoice() {
        Activity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog ignores touches outside it and back key presses, and the whole status bar is
        // disabled while it shows.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(StatusBarManager.DISABLE_MASK, statusBarFlags());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        CheckBox participate = dialog.findViewById(R.id.data_collection_agreement_checkbox);
        // The checkbox's grandparent is taken as the scrolling container; scrolling far past the
        // end lands at the bottom, which enables OK.
        View scrollView = (View) participate.getParent().getParent();
        scrollView.scrollTo(0, 100000);
        assertTrue(ok.isEnabled());

        // the box is the only choice: the fragment flow's yes / no group is not offered
        assertEquals(View.GONE, dialog.findViewById(R.id.radioGroup).getVisibility());
        // The box starts checked; unchecking it before OK records a decline.
        assertTrue(participate.isChecked());
        participate.setChecked(false);
        ok.performClick();
        shadowOf(getMainLooper()).idle();
        // A decline stores eula_checkbox false and property 0, and eula_user_visited marks the
        // notice as seen.
        assertFalse(prefs().getBoolean("eula_checkbox", true));
        assertTrue(prefs().getBoolean("eula_user_visited", false));
        assertEquals("0", SystemProperties.get("persist.asus.enduser.dialog"));
        assertClosedToHome(activity);
    }

    @Test
    public void policyLinkLoadsThePageAndShowsTheErrorWhenItFails() {
        start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.data_collection_eula_link_textview).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = policy.findViewById(R.id.data_collection_webview);
        // The second dialog loads the data collection link string into its WebView.
        assertEquals(app.getString(R.string.data_collection_weblink), shadowOf(web).getLastLoadedUrl());

        View progress = policy.findViewById(R.id.data_collection_progressbar);
        // Progress 100 hides the progress bar; a load error then hides the WebView and shows the
        // error text.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "x");
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.data_collection_error_textview).getVisibility());
    }

    @Test
    public void anExistingSettingOrAUserWhoHasSeenTheNoticeIsSentHome() {
        // A property that is already set sends the activity home on start.
        SystemProperties.set("persist.asus.enduser.dialog", "1");
        assertClosedToHome(start());
        // Android uids are userId * 100000 + appId, so the second start runs as user 10 with the
        // notice already marked seen.
        ShadowProcess.setUid(10 * 100000 + 10001);
        prefs().edit().putBoolean("eula_user_visited", true).commit();
        assertClosedToHome(start());
    }
}
