/*
 * Tests the wizard's entry screen, the shared screen base and the exit screen under Robolectric by
 * building each activity and reading what it started and what it wrote to settings, system
 * properties and shared preferences. Most tests use the create and start helpers, which run the
 * screen's onCreate and return the next intent it started. The activity-manager shadow records
 * every persistent configuration update in a static list. This lets the locale test count how many
 * times the entry screen applied a locale.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.teltario.setupwizard.util.SetupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The entry (SetupWizardActivity), every screen's base (BaseActivity) and the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupWizardTest.LocaleKeepingActivityManager.class)
public class SetupWizardTest {
    /**
     * The Robolectric application that every test reads settings, services and preferences from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric's activity manager drops configuration updates: this one keeps them. */
    @Implements(ActivityManager.class)
    public static class LocaleKeepingActivityManager extends ShadowActivityManager {
        /**
         * The list is static, so it outlives a single test, and the locale test clears it before
         * counting.
         */
        static final List<Configuration> updates = new ArrayList<Configuration>();

        /**
         * Replaces the service lookup with a dynamic proxy, so any activity-manager call the
         * screens make reaches the handler below instead of a real service.
         */
        @Implementation
        protected static IActivityManager getService() {
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                        // Matching by prefix catches any method whose name begins this way, and
                        // the first argument is taken as the new configuration.
                        if (method.getName().startsWith("updatePersistentConfiguration")) {
                            updates.add((Configuration) args[0]);
                        }
                        // Every call, recorded or not, gets null back.
                        return null;
                    });
        }
    }

    /** Creates the screen, as the system does for one that hands on from onCreate. */
    private static Activity create(Class<? extends Activity> type, Intent intent) {
        // Only onCreate runs, not start or resume.
        return Robolectric.buildActivity(type, intent).create().get();
    }

    private static Intent start(Class<? extends Activity> type, Intent intent) {
        // Returns the first intent the screen started, or null if it started none.
        return shadowOf(create(type, intent)).getNextStartedActivity();
    }

    @Test
    public void ownerGoesToWelcome() {
        // With no other user set up, the test runs as the owner, so the entry screen is expected
        // to pass straight on to the WELCOME action and finish.
        Activity activity = create(SetupWizardActivity.class, null);
        assertEquals("com.teltario.setupwizard.WELCOME",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherUserLeavesAsGuest() {
        // Adds user 10 and makes it current, so the entry screen sees a non-owner user and is
        // expected to hand the guest_user flag to EXIT.
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).addUser(10, "guest", 0);
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).switchUser(10);
        Intent next = start(SetupWizardActivity.class, null);
        assertEquals("com.teltario.setupwizard.EXIT", next.getAction());
        assertTrue(next.getBooleanExtra("guest_user", false));
    }

    @Test
    public void wwSkuInTaiwanAppliesTheLocaleOnce() {
        // A WW SKU with a TW versatility value is the case that picks a locale. The screen is
        // launched twice, and the list must still hold one update, with Locale.TAIWAN as the first
        // locale.
        SystemProperties.set(SetupUtils.SKU_PROPERTY, "WW");
        SystemProperties.set("ro.config.versatility", "TW");
        LocaleKeepingActivityManager.updates.clear();
        start(SetupWizardActivity.class, null);
        start(SetupWizardActivity.class, null);
        assertEquals(1, LocaleKeepingActivityManager.updates.size());
        assertEquals(Locale.TAIWAN, LocaleKeepingActivityManager.updates.get(0).getLocales().get(0));
    }

    @Test
    public void completedSetupSendsAnyScreenToExit() {
        // Once user_setup_complete is 1, a plain BaseActivity taken through the full lifecycle is
        // expected to redirect to EXIT and finish.
        Settings.Secure.putInt(context.getContentResolver(), "user_setup_complete", 1);
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals("com.teltario.setupwizard.EXIT", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and this is the preferences file the wizard's screens
        // share.
        return context.getSharedPreferences("setupwizard_shared_preferences", 0);
    }

    @Test
    public void exitMarksTheDeviceProvisionedAndGoesHome() throws Exception {
        // The seeded values are inputs. The exit screen is expected to remove the
        // MobileDataEnabled key, write 0 to the end-user dialog property, set the three setup-done
        // flags and MOBILE_DATA to 1, disable the entry activity, and start a HOME-category
        // intent.
        prefs().edit().putBoolean("eula_checkbox", false).putBoolean("MobileDataEnabled", false).commit();
        Intent home = start(SetupWizardExitActivity.class, null);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("0", SystemProperties.get("persist.asus.enduser.dialog"));
        assertFalse(prefs().contains("MobileDataEnabled"));
        assertEquals(1, Settings.System.getInt(context.getContentResolver(), "setup_wizard_has_run"));
        assertEquals(1, Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete"));
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), "device_provisioned"));
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), Settings.Global.MOBILE_DATA));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(context, SetupWizardActivity.class)));
    }

    @Test
    public void exitOnCnOrAttLeavesDataDefaultsAndDataCollectionOff() {
        // Both SKUs run in one test, so settings and properties written in the CN pass carry into
        // the ATT pass. MOBILE_DATA must stay unset after each pass, and the end-user dialog
        // property must be 0 for CN and 1 for ATT.
        for (String sku : new String[] {"CN", "ATT"}) {
            SystemProperties.set(SetupUtils.SKU_PROPERTY, sku);
            start(SetupWizardExitActivity.class, null);
            assertNull(Settings.Global.getString(context.getContentResolver(), Settings.Global.MOBILE_DATA));
            assertEquals(sku.equals("CN") ? "0" : "1", SystemProperties.get("persist.asus.enduser.dialog"));
        }
    }

    @Test
    public void guestExitTakesTheShortPath() {
        // With guest_user set, exit still goes home and writes 1 to the dialog property, but
        // device_provisioned stays absent, which reads as the default 0.
        Intent intent = new Intent(context, SetupWizardExitActivity.class).putExtra("guest_user", true);
        assertTrue(start(SetupWizardExitActivity.class, intent).hasCategory(Intent.CATEGORY_HOME));
        assertEquals("1", SystemProperties.get("persist.asus.enduser.dialog"));
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0));
    }
}
