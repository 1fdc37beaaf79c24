/*
 * Drives the setup wizard's account steps in Robolectric, one activity per test. Each test starts
 * an activity with setup(), reads the intents it starts, feeds it results with receiveResult or
 * callOnActivityResult, and checks whether it finishes. The account page test registers
 * authenticators, an account with a sync adapter and a provider of hidden types. It also replaces
 * ContentResolver's static content service with a proxy so the page's sync-state listener can be
 * called by hand, and removeSyncManager resets that field after every test. RealBack makes
 * onBackPressed run the framework code so fragment pops can be checked.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentService;
import android.content.ISyncStatusObserver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.teltario.setupwizard.settings.account.AccountPreference;
import com.teltario.setupwizard.settings.account.AccountTypePreference;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The activity flow from GOOGLESUW to COMPLETE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsFlowTest.RealBack.class)
public class AccountsFlowTest {

    /** Robolectric's onBackPressed only finishes; the system's pops the fragment back stack first. */
    @Implements(Activity.class)
    public static class RealBack extends ShadowActivity {
        /**
         * The activity this shadow belongs to, injected by Robolectric; the reflector needs it to
         * reach the framework method.
         */
        @RealObject private Activity activity;

        @ForType(Activity.class)
        interface Real {
            @Direct void onBackPressed();
        }

        @Implementation
        protected void onBackPressed() {
            reflector(Real.class, activity).onBackPressed();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the application's AccountManager, taken again before each test;
     * authenticators and accounts are added through it.
     */
    private ShadowAccountManager accounts;

    @Before
    public void setUp() {
        accounts = shadowOf(AccountManager.get(context));
    }

    /**
     * Builds the activity with the given intent and runs setup(), taking it through create, start
     * and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next intent the activity started and returns its action, or null when none is
     * waiting; each call consumes one intent.
     */
    private static String nextAction(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    /**
     * Puts ContentResolver's static content service field back to null after each test, so a proxy
     * installed by installSyncManager is not used by later tests.
     */
    @After
    public void removeSyncManager() {
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
    }

    /** Robolectric has no sync manager: a stand-in that keeps the sync-state listener. */
    static ISyncStatusObserver[] installSyncManager() {
        // A one-element array so the lambda below, which can only capture effectively final
        // locals, can hand the listener back to the test.
        ISyncStatusObserver[] syncObserver = new ISyncStatusObserver[1];
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
                AccountsFlowTest.class.getClassLoader(), new Class<?>[] {IContentService.class}, (proxy, m, args) -> {
                    // addStatusChangeListener takes the mask first and the listener second, so
                    // args[1] is the listener; a later registration overwrites an earlier one.
                    if (m.getName().equals("addStatusChangeListener")) syncObserver[0] = (ISyncStatusObserver) args[1];
                    // Every other call is ignored, but a proxy returning null from a method
                    // declared boolean or int would throw on unboxing, so those get false and 0.
                    return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
                }));
        // The test reads index 0 only after the page has started and registered its listener.
        return syncObserver;
    }

    @Test
    public void googleSetupHandsOnToGoogleWhereInstalledThenGoesOn() {
        // Without the other setup package installed, the step forwards straight to the vendor
        // account action and finishes.
        GoogleSuwActivity bare = start(GoogleSuwActivity.class, new Intent("com.teltario.setupwizard.GOOGLESUW"));
        assertEquals("com.teltario.setupwizard.NewAsusAccount", nextAction(bare));
        assertTrue(bare.isFinishing());

        // With the other setup package installed and an authenticator of its account type added,
        // the step instead launches an activity for request 10007 and stays open.
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.setupwizard";
        shadowOf(context.getPackageManager()).installPackage(google);
        accounts.addAuthenticator("com.google");
        GoogleSuwActivity suw = start(GoogleSuwActivity.class, new Intent("com.teltario.setupwizard.GOOGLESUW"));
        // Runs posted main-looper work before the started intent is read.
        idleMainLooper();
        ShadowActivity.IntentForResult result = shadowOf(suw).getNextStartedActivityForResult();
        assertEquals(10007, result.requestCode);
        assertFalse(suw.isFinishing());
        // An OK result for that request makes the step forward to the vendor account action and
        // finish.
        shadowOf(suw).receiveResult(result.intent, Activity.RESULT_OK, null);
        assertEquals("com.teltario.setupwizard.NewAsusAccount", nextAction(suw));
        assertTrue(suw.isFinishing());
    }

    @Test
    public void vendorAccountStepSkipsWithoutRegisterAppElseActsOnItsResults() {
        Intent step = new Intent("com.teltario.setupwizard.NewAsusAccount");
        // No activity answers the product register action here, the action
        // SetupUtils.isAccountSetupEnabled queries, so the step goes straight to the accounts page
        // for request 70001 and finishes.
        NewAsusAccountActivity off = start(NewAsusAccountActivity.class, step);
        ShadowActivity.IntentForResult accountsStep = shadowOf(off).getNextStartedActivityForResult();
        assertEquals("com.teltario.setupwizard.SETUPACCOUNTS", accountsStep.intent.getAction());
        assertEquals(70001, accountsStep.requestCode);
        assertTrue(off.isFinishing());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.teltario.accounts";
        app.activityInfo.name = "com.teltario.accounts.Register";
        // Once the register action resolves, the step launches the register activity first, for
        // request 20002 with a STATE extra of 0.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.teltario.accounts.productregister"), app);
        ActivityController<NewAsusAccountActivity> controller =
                Robolectric.buildActivity(NewAsusAccountActivity.class, step).setup();
        ShadowActivity.IntentForResult register = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(20002, register.requestCode);
        assertEquals(0, register.intent.getIntExtra("STATE", -1));
        // A register result of 11 sends the user to the accounts page for a result while the step
        // stays open to act on that page's answer.
        shadowOf(controller.get()).callOnActivityResult(20002, 11, null);
        assertEquals("com.teltario.setupwizard.SETUPACCOUNTS",
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(controller.get().isFinishing());

        // recreated, it keeps the register's last result and hands it back on the next launch
        controller.recreate();
        // The recreated step starts nothing until the accounts page answers with OK.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivityForResult());
        shadowOf(controller.get()).callOnActivityResult(70001, Activity.RESULT_OK, null);
        register = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(11, register.intent.getIntExtra("STATE", -1));
        // A register result of 14 ends the step: it goes to the accounts page and finishes.
        shadowOf(controller.get()).callOnActivityResult(20002, 14, null);
        assertEquals("com.teltario.setupwizard.SETUPACCOUNTS", nextAction(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    /** The cloud service's list of account types to hide. */
    public static class HiddenTypes extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query returns one row whose account_type is com.hidden; the uri, projection and
         * selection are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"account_type"});
            c.addRow(new Object[] {"com.hidden"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers an authenticator for the type with this app as its package, using the given string
     * resource as label and the settings icon for both icons, so they load from the app's own
     * resources.
     */
    private void addAuthenticator(String type, int label) {
        accounts.addAuthenticator(new AuthenticatorDescription(type, context.getPackageName(),
                label, R.drawable.ic_settings_accounts, R.drawable.ic_settings_accounts, 0));
    }

    /**
     * Account types of the group's direct AccountTypePreference children in list order; other
     * preference kinds are skipped.
     */
    private static List<String> typeRows(PreferenceGroup group) {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof AccountTypePreference) types.add(((AccountTypePreference) p).getAccountType());
        }
        return types;
    }

    @Test
    public void accountsPageListsAccountsWithSyncStateAndAddsAccounts() throws Exception {
        // Registers HiddenTypes under the cloud service authority; the assertions below expect
        // com.hidden on neither page.
        Robolectric.setupContentProvider(HiddenTypes.class, "com.teltario.service.account.clouds");
        addAuthenticator("com.example", R.string.accounts_title);
        addAuthenticator("com.android.exchange", R.string.master_sync_label);
        addAuthenticator("com.teltario.exchange", R.string.master_sync_label);
        addAuthenticator("com.hidden", R.string.setting_label);
        addAuthenticator("com.other", R.string.add_account_label);
        // Only com.example gets an account; its sync adapter is made syncable with automatic sync
        // and master sync is on, which the row shows as Synced.
        Account account = new Account("me@example.com", "com.example");
        accounts.addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.example.data", "com.example", true, true)});
        ContentResolver.setIsSyncable(account, "com.example.data", 1);
        ContentResolver.setSyncAutomatically(account, "com.example.data", true);
        ContentResolver.setMasterSyncAutomatically(true);

        // Installed before the activity starts, so the page's listener registration goes through
        // the proxy and is captured.
        ISyncStatusObserver[] syncObserver = installSyncManager();
        SetupAccountsActivity activity = start(SetupAccountsActivity.class,
                new Intent("com.teltario.setupwizard.SETUPACCOUNTS"));
        idleMainLooper();
        SetupAccountsFragment page = (SetupAccountsFragment) activity.getFragmentManager().findFragmentByTag("setup");
        // Preference 1 of the screen is the master sync box and preference 2 is the account list.
        PreferenceGroup list = (PreferenceGroup) page.getPreferenceScreen().getPreference(2);
        // manage row, the account, then the add rows of the types without accounts
        assertTrue(list.getPreference(0) instanceof ManageAccountsPreference);
        AccountPreference row = (AccountPreference) list.getPreference(1);
        assertEquals(account, row.getAccount());
        // Add rows are only for types without accounts: com.example is left out, com.hidden is
        // hidden, and of the two exchange types only com.teltario.exchange appears.
        assertEquals(java.util.Arrays.asList("com.other", "com.teltario.exchange"), typeRows(list));
        // getView builds the row's view so its sync status description can be read.
        View rowView = row.getView(null, page.getListView());
        assertEquals("Synced", rowView.findViewById(R.id.sync_status).getContentDescription());

        // master sync switched off: the sync-state listener shows every account's sync as off
        android.preference.CheckBoxPreference master =
                (android.preference.CheckBoxPreference) page.getPreferenceScreen().getPreference(1);
        // The box is unchecked and then clicked through the page, the path a user's tap takes,
        // which turns master sync off.
        master.setChecked(false);
        page.onPreferenceTreeClick(page.getPreferenceScreen(), master);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        // The proxy has no sync manager behind it, so the test calls the captured listener itself
        // with the settings type and idles the looper so the page's update runs.
        syncObserver[0].onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
        idleMainLooper();
        rowView = row.getView(null, page.getListView());
        assertEquals("Sync is off", rowView.findViewById(R.id.sync_status).getContentDescription());

        // the manage row opens the add-account page over the list
        page.onPreferenceTreeClick(page.getPreferenceScreen(), list.getPreference(0));
        activity.getFragmentManager().executePendingTransactions();
        AddAccountFragment add = (AddAccountFragment) activity.getFragmentManager().findFragmentByTag("add_account");
        // The view with this id is hidden while the add page shows and visible again after going
        // back.
        assertEquals(View.GONE, activity.findViewById(0x7f0f0049).getVisibility());
        List<String> addable = typeRows(add.getPreferenceScreen());
        // The add page lists com.example too, since it includes types that already have accounts,
        // but still not com.hidden or com.android.exchange.
        assertEquals(java.util.Arrays.asList("com.example", "com.other", "com.teltario.exchange"), addable);
        add.onPreferenceTreeClick(add.getPreferenceScreen(), add.getPreferenceScreen().getPreference(0));
        // Clicking the first row makes one AccountManager.addAccount call, which the shadow
        // records in a private list read here by reflection.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(accounts, "addAccountOptionsList")).size());
        // With RealBack this pops the add page off the back stack instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.getFragmentManager().findFragmentByTag("setup").isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(0x7f0f0049).getVisibility());
        assertFalse(activity.isFinishing());

        // One button goes on to GOOGLEDRIVE; the other sets RESULT_CANCELED and finishes.
        activity.findViewById(0x7f0f004b).performClick();
        assertEquals("com.teltario.setupwizard.GOOGLEDRIVE", nextAction(activity));
        activity.findViewById(0x7f0f004a).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** The page's header shows below the status bar and the action bar, which overlay it. */
    private static void assertBelowTheActionBar(BaseActivity page, int header) {
        // Idles the looper so pending layout work runs before positions are read.
        idleMainLooper();
        ArrayList<View> title = new ArrayList<View>();
        // Finds views showing the header string; the first match is taken.
        page.getWindow().getDecorView().findViewsWithText(title, page.getString(header), View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        // at[1] is the view's top in window coordinates; it must be at or below the status bar and
        // action bar heights added together.
        title.get(0).getLocationInWindow(at);
        assertTrue(at[1] >= page.getStatusBarHeight() + page.getActionBarHeight());
    }

    @Test
    public void driveResultMovesOnToDataCollection() {
        // After the looper runs, the drive step starts DataCollectionActivity by explicit class
        // and finishes.
        GoogleDriveActivity drive = start(GoogleDriveActivity.class, new Intent("com.teltario.setupwizard.GOOGLEDRIVE"));
        idleMainLooper();
        assertEquals(DataCollectionActivity.class.getName(),
                shadowOf(drive).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drive.isFinishing());
    }

    @Test
    public void dataCollectionSavesChoicesAndGoesToComplete() {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
        // A saved false preselects the decline button.
        prefs.edit().putBoolean("eula_checkbox", false).commit();
        DataCollectionActivity page = start(DataCollectionActivity.class, new Intent(context, DataCollectionActivity.class));
        assertBelowTheActionBar(page, R.string.data_collection_header);
        RadioGroup eula = (RadioGroup) page.findViewById(R.id.eula_group);
        assertEquals(R.id.eula_decline, eula.getCheckedRadioButtonId());
        // Each choice is written to the preferences as soon as it changes, with no need to press
        // next.
        page.findViewById(R.id.eula_accept).performClick();
        assertTrue(prefs.getBoolean("eula_checkbox", false));
        ((CheckBox) page.findViewById(R.id.privacy_policy_check)).setChecked(false);
        assertFalse(prefs.getBoolean("eula_user_accept_privacy_policy", true));

        page.findViewById(R.id.privacy_policy_link).performClick();
        // The policy link opens the HTML viewer activity with the data collection URL string as
        // its data.
        Intent policy = shadowOf(page).getNextStartedActivity();
        assertEquals("com.android.htmlviewer.HTMLViewerActivity", policy.getComponent().getClassName());
        assertEquals(page.getString(R.string.url_no_emb_data_collect), policy.getDataString());
        // right_image goes to COMPLETE; left_image finishes the page.
        page.findViewById(R.id.right_image).performClick();
        assertEquals("com.teltario.setupwizard.COMPLETE", nextAction(page));
        page.findViewById(R.id.left_image).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void completeGoesToExit() {
        // The header must clear the action bar, and the next button starts EXIT.
        CompleteActivity done = start(CompleteActivity.class, new Intent("com.teltario.setupwizard.COMPLETE"));
        assertBelowTheActionBar(done, R.string.complete_header);
        done.findViewById(R.id.right_image).performClick();
        assertEquals("com.teltario.setupwizard.EXIT", nextAction(done));
    }
}
