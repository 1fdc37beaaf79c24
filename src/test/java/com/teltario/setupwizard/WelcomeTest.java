/*
 * Tests the welcome screen, built with the WELCOME action and taken through its full lifecycle. It
 * covers the language popup and its effect on keyboards and the cancel flag, setting the time zone
 * from the locale, the emergency hint, the next button, and the two-finger hold that turns on
 * TalkBack. ShadowAmNative gives the screen a configuration to read. Because the tests change
 * static flags and JVM-wide defaults, reset restores them after each test. The accessibility
 * helpers install a store entry and read the enabled-services setting as a set.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.teltario.setupwizard.util.SetupConstants;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The shadow is installed for every test in this class, so each WelcomeActivity sees the proxy
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelcomeTest.ShadowAmNative.class)
public class WelcomeTest {
    /** Robolectric's activity manager hands back no configuration; the system's always has one. */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    public static class ShadowAmNative {
        /**
         * ActivityManagerNative is hidden from the SDK, which is why the shadow names it by
         * string. getConfiguration returns a copy of the app's current configuration, and every
         * other call returns null.
         */
        @Implementation
        protected static IActivityManager getDefault() {
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) ->
                            "getConfiguration".equals(method.getName()) ? new Configuration(
                                    RuntimeEnvironment.getApplication().getResources().getConfiguration()) : null);
        }
    }

    /**
     * JUnit makes a new instance for each test, so the time zone and locale captured here are the
     * defaults before that test runs.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void reset() {
        // These flags are static and would otherwise carry one test's settings into the next.
        WelcomeActivity.sApplyTimeZone = false;
        SetupConstants.sAllowCancel = false;
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent("com.teltario.setupwizard.WELCOME")).setup().get();
    }

    /** Picks the first language of the popup the language button opens. */
    private void pickLanguage(WelcomeActivity activity) {
        activity.findViewById(R.id.locale).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getListView();
        assertTrue(list.getAdapter().getCount() > 0);
        // Clicks item 0 with no view and id 0, which should choose the first language and dismiss
        // the popup.
        list.performItemClick(null, 0, 0);
        assertFalse(popup.isShowing());
    }

    @Test
    public void pickingLanguageEnablesKeyboardOrAllowsCancelInSpecialRegion() {
        // The arguments are package, class, label and settings activity. Enabling it is expected
        // to add the short component form com.teltario.ime/.IME to ENABLED_INPUT_METHODS.
        InputMethodInfo ime = new InputMethodInfo("com.teltario.ime", "com.teltario.ime.IME", "IME", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Collections.singletonList(ime));
        WelcomeActivity activity = start();
        pickLanguage(activity);
        assertTrue(app.getSharedPreferences("setupwizard_shared_preferences", 0)
                .getBoolean("hasChosenLocale", false));
        assertTrue(Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS).contains("com.teltario.ime/.IME"));
        // In the default region, picking a language leaves cancel disallowed.
        assertFalse(SetupConstants.sAllowCancel);

        // In a special region the keyboard setting is left alone and cancel is allowed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "");
        // CN marks the special region. The setting was emptied first, so still finding "" proves
        // the keyboard setting was left alone.
        SystemProperties.set("ro.config.versatility", "CN");
        pickLanguage(start());
        assertTrue(SetupConstants.sAllowCancel);
        assertEquals("", Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS));
    }

    @Test
    public void timeZoneFollowsLocaleWhenAsked() {
        // Starting under UTC with sApplyTimeZone off leaves UTC. With the flag on, a second start
        // under Locale.US is expected to set America/New_York.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        start();
        assertEquals("UTC", TimeZone.getDefault().getID());
        WelcomeActivity.sApplyTimeZone = true;
        start();
        assertEquals("America/New_York", TimeZone.getDefault().getID());
    }

    @Test
    public void hintCallsEmergencyAndNextGoesToKeyboardModes() {
        WelcomeActivity activity = start();
        // When not in a call, the hint opens the emergency dialer's DIAL action.
        activity.findViewById(R.id.hint_image).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL",
                shadowOf(activity).getNextStartedActivity().getAction());

        // In a call the hint goes back to the call screen instead.
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setIsInCall(true);
        activity.findViewById(R.id.hint_image).performClick();
        // Null means no activity start was recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Next leads to the NEWINPUTWETHOD action, spelled as the screen uses it.
        activity.findViewById(R.id.next_image).performClick();
        assertEquals("com.teltario.setupwizard.NEWINPUTWETHOD",
                shadowOf(activity).getNextStartedActivity().getAction());

        // A device that cannot call hides the hint.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceCapable(false);
        // Checked on a newly started screen after voice capability is turned off.
        assertEquals(View.GONE, start().findViewById(R.id.hint_image).getVisibility());
    }

    private static void touch(WelcomeActivity activity, int action) {
        // The event sits at 0,0 with no meta state, and pointer actions carry pointer index 0.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private int accessibilityEnabled() {
        // Reads 0 when the setting is absent.
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
    }

    static final String READER = "com.example.reader/com.example.reader.Reader";
    /**
     * An expected value compared as a set, so the order of services in the setting does not
     * matter.
     */
    static final java.util.Set<String> TALKBACK_AND_READER = new java.util.HashSet<>(java.util.Arrays.asList(READER,
            "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"));

    static java.util.Set<String> enabledServices(Context app) {
        // The setting is a colon-separated list of flattened component names.
        return new java.util.HashSet<>(java.util.Arrays.asList(Settings.Secure.getString(
                app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).split(":")));
    }

    /** A store that can offer the screen reader, as TalkBack's start needs. */
    static void installMarket(Context app) {
        // Registers an activity for the store search intent for TalkBack's package, so resolving
        // that intent finds a match.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Market";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pname:com.google.android.marvin.talkback")), market);
    }

    @Test
    public void secondFingerHeldThreeSecondsTurnsOnTalkBackOnUsSku() throws Exception {
        installMarket(app);
        SystemProperties.set("ro.config.versatility", "US");
        WelcomeActivity activity = start();

        // Lifting a finger before the three seconds are up stops it.
        touch(activity, MotionEvent.ACTION_DOWN);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN);
        touch(activity, MotionEvent.ACTION_POINTER_UP);
        // Calling enableTalkback directly after the finger is lifted must still leave
        // accessibility off, so lifting cancels the pending start.
        activity.enableTalkback();
        assertEquals(0, accessibilityEnabled());

        // TalkBack joins a service that is already on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, READER);
        touch(activity, MotionEvent.ACTION_DOWN);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN);
        // A real wall-clock wait, 500 ms longer than the three-second hold, after which
        // accessibility, both services and the sp_talkback_name flag are expected to be on.
        Thread.sleep(3500);
        assertEquals(1, accessibilityEnabled());
        assertEquals(TALKBACK_AND_READER, enabledServices(app));
        assertTrue(app.getSharedPreferences("sp_talkback_name", 0).getBoolean("sp_talkback__value", false));
    }
}
