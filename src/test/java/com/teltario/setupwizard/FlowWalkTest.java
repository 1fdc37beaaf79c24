/*
 * Walks the whole setup activity chain from the entry activity to the exit activity. At each step
 * the walk takes the activity the current screen started by itself, or presses that screen's
 * forward control and takes the one started then. It resolves that intent through the package
 * manager and builds the answering class, as the system would. The names of the screens reached
 * are compared with the expected order. At the exit it checks the setup-complete setting and the
 * data collection property.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.setupwizard.util.FrpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The whole activity flow, from the launcher entry to the exit, pressing next on each screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelcomeTest.ShadowAmNative.class)
public class FlowWalkTest {

    @After
    public void removeSyncManager() {
        // Clears the cached content service stub so that later tests in the same process start
        // without it.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
    }

    /** Starts the activity that answers the intent, as the system does. */
    private static Activity open(Intent intent) throws Exception {
        // resolveActivity gives null when nothing answers the intent, so an unresolvable step
        // fails here with a NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private static void pressNext(Activity screen) {
        // Declining on the data collection screen is the choice that the final property check
        // expects to see as 0.
        if (screen instanceof DataCollectionActivity) {
            screen.findViewById(R.id.eula_decline).performClick();
        }
        // The welcome and Wi-Fi screens use a different forward button id from the other screens.
        boolean image = screen instanceof WelcomeActivity || screen instanceof WifiSettingsActivity;
        screen.findViewById(image ? R.id.next_image : R.id.right_image).performClick();
        // The terms screen asks for confirmation in a dialog, and its positive button must be
        // pressed before the next activity starts.
        if (screen instanceof TermsAndConditionsActivity) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idleMainLooper();
    }

    @Test
    public void nextOnEveryScreenWalksFromEntryToExit() throws Exception {
        // Clearing the static instance keeps a value cached by an earlier test from carrying over.
        ReflectionHelpers.setStaticField(FrpHelper.class, "sInstance", null);
        AccountsFlowTest.installSyncManager();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Activity screen = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        List<String> walked = new ArrayList<String>();
        // The cap of 20 steps ends the loop if the exit is never reached; the list assertion then
        // fails instead of the test hanging.
        while (!(screen instanceof SetupWizardExitActivity) && walked.size() < 20) {
            idleMainLooper();
            // Screens with nothing to ask (no keyboard, no Google, no register app) move on alone.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so next is pressed only when
            // the screen has started nothing on its own.
            if (next == null) {
                pressNext(screen);
                next = shadowOf(screen).getNextStartedActivity();
            }
            screen = open(next);
            walked.add(screen.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("WelcomeActivity", "NewInputMethodActivity", "DataConnectionActivity",
                "WifiSettingsActivity", "TermsAndConditionsActivity", "GoogleSuwActivity",
                "NewAsusAccountActivity", "SetupAccountsActivity", "GoogleDriveActivity",
                "DataCollectionActivity", "CompleteActivity", "SetupWizardExitActivity"), walked);
        assertEquals(1, Settings.Secure.getInt(screen.getContentResolver(), "user_setup_complete"));
        // the data-collection choice made on the way reaches the exit
        assertEquals("0", SystemProperties.get("persist.asus.enduser.dialog"));
    }
}
