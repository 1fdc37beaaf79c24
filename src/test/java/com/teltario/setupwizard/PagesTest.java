/*
 * Tests single launcher pages, reached either by stepping with next or by putting a fragment
 * straight into the container. setUp installs LauncherTest's content service stub. reset restores
 * the default time zone and locale captured when the test object was built, and removes the input
 * method proxy that installKeyboard puts in a static cache. The tests cover the welcome page's
 * zone, language and hold gesture, the keyboard languages and the setting they save, and the data
 * page's observer. They also cover the data collection choices, the vendor account page, the zone
 * picker, account sync settings, and which sub-page a recreate comes back on.
 */
package com.teltario.setupwizard;

import static com.teltario.setupwizard.LauncherTest.next;
import static com.teltario.setupwizard.LauncherTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.IInputMethodManager;
import com.teltario.setupwizard.settings.ZonePicker;
import com.teltario.setupwizard.settings.account.AccountPreference;
import com.teltario.setupwizard.settings.accounts.AccountSyncSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WelcomeTest.ShadowAmNative.class, AccountsFlowTest.RealBack.class})
public class PagesTest {
    // Component id of the keyboard; the enabled input methods setting starts with it.
    private static final String IME = "com.teltario.ime/.IME";
    private final Context app = RuntimeEnvironment.getApplication();
    // Captured when the test object is built, before any test changes them, so reset can put them
    // back.
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        new LauncherTest().noSyncManager();
    }

    @After
    public void reset() throws Exception {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
        removeKeyboardService();
    }

    static void removeKeyboardService() throws Exception {
        // Clearing the cache makes the next lookup fetch the real service again, which undoes
        // installKeyboard's proxy.
        ReflectionHelpers.setStaticField(
                Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "sServiceCache", null);
    }

    private SetupWizardLauncherActivity start() {
        SetupWizardLauncherActivity activity =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup().get();
        // Idles through page so that the first page is attached before the caller uses the
        // activity.
        page(activity);
        return activity;
    }

    private static Fragment show(SetupWizardLauncherActivity activity, Fragment fragment) {
        // commitNow applies the replace at once, so the new fragment's views exist when this
        // returns.
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitNow();
        return fragment;
    }

    /**
     * Installs the vendor keyboard with one subtype per locale. Robolectric's input method service
     * lists no enabled subtypes; like the system's, this one reads them from the setting, or
     * takes the system locale's when none is chosen.
     */
    static void installKeyboard(Context app, String... locales) throws Exception {
        List<InputMethodSubtype> subtypes = new ArrayList<InputMethodSubtype>();
        for (String l : locales) {
            subtypes.add(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(l)
                    .setSubtypeMode("keyboard").build());
        }
        // Copies the keyboard's info with the subtype list attached, so the input method manager
        // reports those subtypes.
        InputMethodInfo ime = new InputMethodInfo(
                new InputMethodInfo("com.teltario.ime", "com.teltario.ime.IME", "IME", null), subtypes);
        shadowOf(app.getSystemService(InputMethodManager.class))
                .setInputMethodInfoList(Collections.singletonList(ime));
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        // The real service is fetched before the cache is replaced, so the proxy can forward to
        // it.
        Object real = ReflectionHelpers.callStaticMethod(invoker, "getService");
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(
                PagesTest.class.getClassLoader(), new Class<?>[] {IInputMethodManager.class}, (p, m, args) -> {
                    // Only the enabled subtype query is answered here; every other call goes on to
                    // the real service.
                    if (!m.getName().equals("getEnabledInputMethodSubtypeList")) return m.invoke(real, args);
                    String stored = Settings.Secure.getString(app.getContentResolver(),
                            Settings.Secure.ENABLED_INPUT_METHODS);
                    // The setting holds the component followed by ';'-separated subtype hash
                    // codes. For example "com.teltario.ime/.IME;123" becomes ";123" once the
                    // component is removed, and splitting gives "" and "123".
                    HashSet<String> chosen = new HashSet<String>(java.util.Arrays.asList(
                            (stored == null ? "" : stored.replace(IME, "")).split(";")));
                    List<InputMethodSubtype> enabled = new ArrayList<InputMethodSubtype>();
                    for (InputMethodSubtype s : subtypes) {
                        if (chosen.contains(String.valueOf(s.hashCode()))) enabled.add(s);
                    }
                    // When no stored hash matches, the first subtype counts as enabled. This
                    // stands in for the system locale's subtype, so an empty list comes back only
                    // when the keyboard declares none.
                    if (enabled.isEmpty() && !subtypes.isEmpty()) enabled.add(subtypes.get(0));
                    return enabled;
                }));
    }

    @Test
    public void welcomeSetsZoneResetsKeyboardOnLanguageAndHoldTurnsOnTalkBack() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        installKeyboard(app, "en_US");
        // A subtype entry is stored after the component so the test can see whether the language
        // change clears it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, IME + ";123");
        SetupWizardLauncherActivity activity = start();
        // Starting the welcome page with the US locale changes the zone from UTC.
        assertEquals("America/New_York", TimeZone.getDefault().getID());

        activity.findViewById(R.id.locale_picker).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListView list = popup.getListView();
        assertTrue(list.getAdapter().getCount() > 1);
        // Choosing another locale closes the popup and strips the stored subtypes, leaving only
        // the component id.
        list.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals(IME, Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS));

        WelcomeTest.installMarket(app);
        SystemProperties.set("ro.config.versatility", "US");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, WelcomeTest.READER);
        WelcomeFragment welcome = (WelcomeFragment) page(activity);
        long now = SystemClock.uptimeMillis();
        // A pointer-down starts the hold, and the real 3.5 second sleep lets it last long enough
        // before accessibility is read.
        welcome.onTouch(welcome.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 0));
        Thread.sleep(3500);
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0));
        assertEquals(WelcomeTest.TALKBACK_AND_READER, WelcomeTest.enabledServices(app));
    }

    @Test
    public void keyboardLanguagesKeepOneAtLeastAndTheLimitAtMostAndAreSaved() throws Exception {
        // A keyboard that declares no languages gives an empty page.
        installKeyboard(app);
        SetupWizardLauncherActivity bare = start();
        next(bare);
        // The first preference is the group that holds one row per keyboard language.
        assertEquals(0, ((PreferenceGroup) ((InputMethodFragment) page(bare)).getPreferenceScreen()
                .getPreference(0)).getPreferenceCount());

        // Nine languages: one more than the eight the page allows below.
        installKeyboard(app, "en_US", "de_DE", "fr_FR", "es_ES", "it_IT", "nl_NL", "pl_PL", "pt_PT", "sv_SE");
        SetupWizardLauncherActivity activity = start();
        next(activity);
        InputMethodFragment keyboard = (InputMethodFragment) page(activity);
        PreferenceGroup rows = (PreferenceGroup) keyboard.getPreferenceScreen().getPreference(0);
        assertEquals(9, rows.getPreferenceCount());
        CheckBoxPreference english = (CheckBoxPreference) rows.getPreference(0);
        assertTrue(english.isChecked());
        TextView count = activity.getActionBar().getCustomView().findViewById(R.id.anchor_view);
        assertEquals("1", count.getText().toString());

        // Unchecking the only checked language is refused with the minimum toast.
        english.performClick(keyboard.getPreferenceScreen());
        assertTrue(english.isChecked());
        assertEquals(app.getString(R.string.asus_keyboard_subtype_min_constraint), ShadowToast.getTextOfLatestToast());
        // Rows 1 to 7 reach eight checked; the click on row 8 is refused with the limit toast.
        for (int i = 1; i < 9; i++) {
            ((CheckBoxPreference) rows.getPreference(i)).performClick(keyboard.getPreferenceScreen());
        }
        assertEquals("8", count.getText().toString());
        assertFalse(((CheckBoxPreference) rows.getPreference(8)).isChecked());
        assertEquals(app.getString(R.string.asus_keyboard_subtype_limit), ShadowToast.getTextOfLatestToast());

        // Leaving the page saves the component followed by eight ';'-separated entries, so the
        // split gives nine parts.
        next(activity);
        assertTrue(page(activity) instanceof WifiSettingsFragment);
        String saved = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        assertTrue(saved.startsWith(IME + ";"));
        assertEquals(8, saved.split(";").length - 1);
    }

    @Test
    public void dataPageWatchesTheSettingOnceAfterAPause() {
        ActivityController<SetupWizardLauncherActivity> controller =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup();
        show(controller.get(), new DataConnectionFragment());
        // One observer after pause and resume means the page unregisters on pause before it
        // registers again on resume.
        controller.pause().resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(
                Settings.Global.getUriFor(Settings.Global.MOBILE_DATA)).size());
    }

    @Test
    public void dataCollectionNextFollowsThePrivacyBoxAndChoicesAreSavedOnStop() {
        SetupWizardLauncherActivity activity = start();
        show(activity, new DataCollectionFragment());
        CheckBox privacy = activity.findViewById(R.id.data_collection_agreement_checkbox);
        assertTrue(privacy.isChecked());
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());
        privacy.performClick();
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        // The answer is only checked after another page is shown and the data collection page has
        // stopped, since choices are saved on stop.
        activity.findViewById(R.id.no).performClick();

        activity.findViewById(R.id.data_collection_eula_link_textview).performClick();
        // The policy dialog is added by a transaction, which only lands once page idles the
        // looper.
        page(activity);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("policydialog"));

        show(activity, new CompleteFragment());
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("setupwizard_shared_preferences", 0);
        // The true defaults make these reads fail unless false was actually stored.
        assertFalse(prefs.getBoolean("eula_checkbox", true));
        assertFalse(prefs.getBoolean("eula_user_accept_privacy_policy", true));
        assertTrue(prefs.getBoolean("eula_user_visited", false));
    }

    @Test
    public void vendorAccountPageStartsSignInAndStepsAsideOnceThereIsAnAccount() {
        SetupWizardLauncherActivity activity = start();
        show(activity, new AsusAccountFragment());
        // The create button starts the vendor add-account action with the register event.
        activity.findViewById(R.id.asus_account_create_button).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.accounts.addasus", register.getAction());
        assertEquals("register", register.getStringExtra("KEY_EVENT"));

        // Once an account of the page's type exists, showing the page again moves straight on to
        // the Wi-Fi page.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", AsusAccountFragment.ACCOUNT_TYPE));
        show(activity, new AsusAccountFragment());
        assertTrue(page(activity) instanceof WifiSettingsFragment);
    }

    @Test
    public void timeZoneRowOpensThePickerWhichSetsTheZoneThatARevisitedWelcomeKeeps() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        SetupWizardLauncherActivity activity = start();
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        for (int i = 0; i < 4; i++) {
            next(activity);
        }
        DateTimeFragment dateTime = (DateTimeFragment) page(activity);
        // The fourth row of the date and time page opens the zone picker in the container.
        dateTime.getPreferenceScreen().getPreference(3).performClick(dateTime.getPreferenceScreen());
        ZonePicker picker = (ZonePicker) page(activity);
        int tokyo = 0;
        while (!((String) picker.getListAdapter().getItem(tokyo)).endsWith("Asia/Tokyo")) tokyo++;
        picker.getListView().performItemClick(null, tokyo, tokyo);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertTrue(page(activity) instanceof DateTimeFragment);

        // Four presses of previous return to welcome, which must keep the picked zone instead of
        // choosing one from the locale again.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.button_prev).performClick();
        }
        assertTrue(page(activity) instanceof WelcomeFragment);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    private static final Account ALICE = new Account("alice@example.com", "com.example");

    /** The launcher on its accounts page, listing alice and bob, whose types have sync adapters. */
    private ActivityController<SetupWizardLauncherActivity> accountsPage() {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        for (String type : new String[] {"com.example", "com.other"}) {
            accounts.addAuthenticator(new AuthenticatorDescription(type, app.getPackageName(),
                    R.string.accounts_title, R.drawable.ic_settings_accounts, R.drawable.ic_settings_accounts, 0));
        }
        accounts.addAccount(ALICE);
        accounts.addAccount(new Account("bob@work.com", "com.other"));
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.example.contacts", "com.example", true, true),
                new SyncAdapterType("com.example.calendar", "com.example", true, true),
                new SyncAdapterType("com.other.mail", "com.other", true, true)});
        ContentResolver.setSyncAutomatically(ALICE, "com.example.contacts", true);
        AccountsFlowTest.installSyncManager();
        ActivityController<SetupWizardLauncherActivity> controller =
                Robolectric.buildActivity(SetupWizardLauncherActivity.class).setup();
        // Three presses from welcome reach the accounts page.
        for (int i = 0; i < 3; i++) {
            next(controller.get());
        }
        return controller;
    }

    private static void tapAccount(SetupWizardLauncherActivity activity, Account account) {
        SetupAccountsFragment accounts = (SetupAccountsFragment) page(activity);
        // The third preference is the group of account rows; a matching row is sent to the tree
        // click handler as a tap would be.
        PreferenceGroup list = (PreferenceGroup) accounts.getPreferenceScreen().getPreference(2);
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            if (list.getPreference(i) instanceof AccountPreference
                    && ((AccountPreference) list.getPreference(i)).getAccount().equals(account)) {
                accounts.onPreferenceTreeClick(accounts.getPreferenceScreen(), list.getPreference(i));
            }
        }
    }

    @Test
    public void accountSyncSettingsSwitchTheAccountsSyncs() {
        SetupWizardLauncherActivity activity = accountsPage().get();
        tapAccount(activity, ALICE);
        AccountSyncSettings sync = (AccountSyncSettings) page(activity);
        // Two rows, one per adapter of alice's type; contacts starts checked because sync was
        // turned on for it.
        assertEquals(2, sync.getPreferenceScreen().getPreferenceCount());
        CheckBoxPreference contacts = (CheckBoxPreference) sync.getPreferenceScreen().findPreference("com.example.contacts");
        assertTrue(contacts.isChecked());
        contacts.performClick(sync.getPreferenceScreen());
        assertFalse(ContentResolver.getSyncAutomatically(ALICE, "com.example.contacts"));

        // The home item goes back to the accounts page and does not finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page(activity) instanceof SetupAccountsFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreateComesBackOnTheSubPageUntilItIsLeft() {
        ActivityController<SetupWizardLauncherActivity> controller = accountsPage();
        SetupAccountsFragment accounts = (SetupAccountsFragment) page(controller.get());
        // The group's first row opens the add account page.
        accounts.onPreferenceTreeClick(accounts.getPreferenceScreen(),
                ((PreferenceGroup) accounts.getPreferenceScreen().getPreference(2)).getPreference(0));
        assertTrue(page(controller.get()) instanceof AddAccountFragment);
        // A recreate returns to the sub-page until back leaves it; after that a recreate returns
        // to the accounts page.
        controller.recreate();
        assertTrue(page(controller.get()) instanceof AddAccountFragment);
        controller.get().onBackPressed();
        assertTrue(page(controller.get()) instanceof SetupAccountsFragment);
        controller.recreate();
        assertTrue(page(controller.get()) instanceof SetupAccountsFragment);

        tapAccount(controller.get(), ALICE);
        controller.recreate();
        AccountSyncSettings sync = (AccountSyncSettings) page(controller.get());
        // The account is carried in the arguments, so the recreated sync page rebuilds itself for
        // alice.
        assertEquals(ALICE, sync.getArguments().getParcelable(AccountSyncSettings.ACCOUNT_KEY));
        assertEquals(2, sync.getPreferenceScreen().getPreferenceCount());

        // Next on the sync sub-page moves on to the date and time page.
        next(controller.get());
        DateTimeFragment dateTime = (DateTimeFragment) page(controller.get());
        dateTime.getPreferenceScreen().getPreference(3).performClick(dateTime.getPreferenceScreen());
        controller.recreate();
        assertTrue(page(controller.get()) instanceof ZonePicker);
        // Back leaves the zone picker, so the recreate returns to the date and time page.
        controller.get().onBackPressed();
        controller.recreate();
        assertTrue(page(controller.get()) instanceof DateTimeFragment);
    }
}
