/*
 * Tests the mobile data screen, whose list has row 0 for data on and row 1 for off. Without the
 * phone service, a pick is saved under MobileDataEnabled in the wizard's preferences, the row
 * follows that value after the mobile data setting changes, and next starts WIFISETTING. With the
 * phone service, the saved value still sets the row on start, and picking a row removes that saved
 * key.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** The mobile data step, started by DATACONNECTION. */
@RunWith(RobolectricTestRunner.class)
public class DataConnectionTest {

    private DataConnectionActivity start() {
        return Robolectric.buildActivity(DataConnectionActivity.class,
                new Intent("com.teltario.setupwizard.DATACONNECTION")).setup().get();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void withoutPhoneServiceTheChoiceIsKeptAndNextGoesToWifi() {
        // Makes the phone service unavailable for this test, the case where the screen keeps the
        // pick in preferences.
        ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, false);
        DataConnectionActivity activity = start();
        ListView list = activity.findViewById(R.id.connection_list);
        // No stored choice and no service: data counts as on.
        assertEquals(0, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(1);
        // Picking the off row stores false at once and moves the check.
        assertFalse(prefs(activity).getBoolean("MobileDataEnabled", true));
        assertEquals(1, list.getCheckedItemPosition());

        activity.findViewById(R.id.right_image).performClick();
        // The WIFISETTING action must resolve, through the manifest, to WifiSettingsActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.setupwizard.WIFISETTING", next.getAction());
        assertEquals(WifiSettingsActivity.class.getName(),
                activity.getPackageManager().resolveActivity(next, 0).activityInfo.name);

        // left_image closes the screen.
        activity.findViewById(R.id.left_image).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRowFollowsTheStoredChoiceWhenTheSettingChanges() {
        ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, false);
        DataConnectionActivity activity = start();
        ListView list = activity.findViewById(R.id.connection_list);
        prefs(activity).edit().putBoolean("MobileDataEnabled", false).commit();
        // Writing the setting triggers the screen's update once the looper is idled, and the row
        // then shows the stored off choice.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.MOBILE_DATA, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void withThePhoneServiceAStoredChoiceIsDropped() {
        // The phone service is left available here, Robolectric's default.
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        prefs(context).edit().putBoolean("MobileDataEnabled", false).commit();
        DataConnectionActivity activity = start();
        ListView list = activity.findViewById(R.id.connection_list);
        // The stored false still decides the row on start.
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(0);
        // A pick with the phone service removes the saved key rather than storing true.
        assertFalse(prefs(activity).contains("MobileDataEnabled"));
    }
}
