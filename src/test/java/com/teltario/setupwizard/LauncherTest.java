/*
 * Tests the single-activity launcher, which shows setup pages as fragments in one container with a
 * row of page indicators and previous, next and emergency call buttons. The helpers read the
 * current fragment after idling the main looper, press next, and find which indicator is large.
 * walk collects page names until the activity finishes and checks that the indicator tracks each
 * page. The tests cover a default start, a device with telephony and a keyboard that gets more
 * pages and no emergency button, and a recreate that must keep both the page and the sequence
 * chosen at the first start.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.IAlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentService;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Other test classes call this method directly to get the same stub.
     */
    @Before
    public void noSyncManager() {
        // Robolectric has no sync manager, which the accounts page registers with.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService",
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {IContentService.class}, (proxy, m, args) -> m.getReturnType()
                                .isArray() ? Array.newInstance(m.getReturnType().getComponentType(), 0) : null));
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
    }

    static Fragment page(SetupWizardLauncherActivity activity) {
        // Fragment transactions and posted page changes only take effect once the main looper
        // runs, so it is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void next(SetupWizardLauncherActivity activity) {
        activity.findViewById(R.id.button_next).performClick();
    }

    /** The current page's indicator shows large, the others small. */
    private static int currentIndicator(SetupWizardLauncherActivity activity) {
        ViewGroup indicators = activity.findViewById(R.id.page_indicator_container);
        int current = -1;
        // Each child is a pair: the large view first, the small one second. Exactly one of the two
        // must be visible, and at most one pair may be large. The method returns -1 when no pair
        // is large.
        for (int i = 0; i < indicators.getChildCount(); i++) {
            ViewGroup pair = (ViewGroup) indicators.getChildAt(i);
            boolean large = pair.getChildAt(0).getVisibility() == View.VISIBLE;
            assertTrue(large != (pair.getChildAt(1).getVisibility() == View.VISIBLE));
            if (large) {
                assertEquals(-1, current);
                current = i;
            }
        }
        return current;
    }

    private static int indicatorCount(SetupWizardLauncherActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.page_indicator_container)).getChildCount();
    }

    private static List<String> walk(SetupWizardLauncherActivity activity) {
        List<String> pages = new ArrayList<String>();
        // The last next press makes the activity finish. Each recorded page must light the
        // indicator at its own position; for example the third page recorded must give 2.
        while (!activity.isFinishing()) {
            pages.add(page(activity).getClass().getSimpleName());
            assertEquals(pages.size() - 1, currentIndicator(activity));
            next(activity);
        }
        return pages;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as drawn
    public void freshStartStepsThroughThePagesAndFinishes() {
        SetupWizardLauncherActivity activity =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup().get();
        assertTrue(page(activity) instanceof WelcomeFragment);
        // With no telephony and no keyboard the sequence is welcome, Wi-Fi, DummyFragment,
        // accounts, date and time, and the final account page: six indicators.
        assertEquals(6, indicatorCount(activity));
        // first page on a phone: emergency call instead of previous
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_emer_call).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_prev).getVisibility());
        // the emergency call text stays clear of the page dots
        android.graphics.Rect text = new android.graphics.Rect();
        android.graphics.Rect dots = new android.graphics.Rect();
        activity.findViewById(R.id.text_emer_call).getGlobalVisibleRect(text);
        activity.findViewById(R.id.page_indicator_container).getGlobalVisibleRect(dots);
        assertFalse(android.graphics.Rect.intersects(text, dots));

        next(activity);
        assertTrue(page(activity) instanceof WifiSettingsFragment);
        assertEquals(1, currentIndicator(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_prev).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_emer_call).getVisibility());
        activity.findViewById(R.id.button_prev).performClick();
        assertTrue(page(activity) instanceof WelcomeFragment);
        assertEquals(0, currentIndicator(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_emer_call).getVisibility());

        // the chosen date is applied when the date and time page is left
        for (int i = 0; i < 4; i++) {
            next(activity);
        }
        DateTimeFragment dateTime = (DateTimeFragment) page(activity);
        // A one-element array lets the lambda store the time it captures.
        long[] set = new long[1];
        // The proxy on the alarm manager's binder records the time passed to setTime; calls
        // returning boolean get true and all others null.
        ReflectionHelpers.setField(app.getSystemService(AlarmManager.class), "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IAlarmManager.class},
                        (proxy, m, args) -> {
                            if (m.getName().equals("setTime")) set[0] = (Long) args[0];
                            return m.getReturnType() == boolean.class ? (Object) true : null;
                        }));
        dateTime.onDateSet(null, 2031, 4, 6);
        // The chosen date is only kept by the page, so nothing has been set yet; the next press
        // off the page applies it.
        assertEquals(0, set[0]);
        next(activity);
        // The calendar reads the recorded millis in the default time zone, so year and day come
        // out as chosen.
        java.util.Calendar chosen = java.util.Calendar.getInstance();
        chosen.setTimeInMillis(set[0]);
        assertEquals(2031, chosen.get(java.util.Calendar.YEAR));
        assertEquals(6, chosen.get(java.util.Calendar.DAY_OF_MONTH));

        assertTrue(page(activity) instanceof DropboxAccountFragment);
        next(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardAndMobileNetworkKeepTheirPagesAndNoCallsNoEmergencyButton() throws Exception {
        // Telephony plus an installed keyboard add the input method and data connection pages,
        // giving eight indicators.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PagesTest.installKeyboard(app, "en_US");
        // a device that cannot call: no emergency call, previous keeps its place
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        SetupWizardLauncherActivity activity =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.button_emer_call).getVisibility());
        // Previous is INVISIBLE rather than GONE, so it still holds its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_prev).getVisibility());
        assertEquals(8, indicatorCount(activity));
        assertEquals(java.util.Arrays.asList("WelcomeFragment", "InputMethodFragment",
                "DataConnectionFragment", "WifiSettingsFragment", "DummyFragment", "SetupAccountsFragment",
                "DateTimeFragment", "DropboxAccountFragment"), walk(activity));
        // Removes the keyboard proxy that installKeyboard put in the static cache, so it does not
        // leak into later tests.
        PagesTest.removeKeyboardService();
    }

    @Test
    public void restoreKeepsThePageAndThePrunedSequence() {
        ActivityController<SetupWizardLauncherActivity> controller =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup();
        // Three presses from welcome reach the accounts page, index 3 of the six.
        for (int i = 0; i < 3; i++) {
            next(controller.get());
        }
        assertTrue(page(controller.get()) instanceof SetupAccountsFragment);
        // the mobile network appearing now must not bring its page back
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Recreate goes through saved state, so the six-page sequence must come from that state
        // and not from checking the device features again.
        controller.recreate();
        SetupWizardLauncherActivity activity = controller.get();
        assertTrue(page(activity) instanceof SetupAccountsFragment);
        assertEquals(6, indicatorCount(activity));
        assertEquals(3, currentIndicator(activity));
        // Going back shows that the restored sequence also drives navigation, not only the
        // indicator count.
        activity.findViewById(R.id.button_prev).performClick();
        assertTrue(page(activity) instanceof DummyFragment);
        assertEquals(2, currentIndicator(activity));
        // From DummyFragment three presses pass accounts and date and time and reach the final
        // page.
        next(activity);
        next(activity);
        next(activity);
        assertTrue(page(activity) instanceof DropboxAccountFragment);
        next(activity);
        assertTrue(activity.isFinishing());
    }
}
