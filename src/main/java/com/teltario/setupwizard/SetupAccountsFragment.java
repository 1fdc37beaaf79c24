/*
 * Builds and maintains the setup wizard's accounts page as a preference list: a heading, a global
 * auto-sync checkbox and an accounts category. onAttach reads pixel dimensions, onCreate appends
 * the rows, and onActivityCreated builds the manage row and the account-type filter sets. onResume
 * registers for account changes, and each onAccountsUpdated call rebuilds the accounts category: a
 * manage row when accounts exist, then either existing-account rows or an add-account row per
 * provider. onSyncStateUpdated then sets a sync status on each account row, and
 * onPreferenceTreeClick routes taps to the add-account flow, the callbacks or the global sync
 * switch.
 */
package com.teltario.setupwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncInfo;
import android.content.SyncStatusInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltario.setupwizard.preferences.CategoryPreference;
import com.teltario.setupwizard.settings.account.AccountPreference;
import com.teltario.setupwizard.settings.account.AccountTypePreference;
import com.teltario.setupwizard.settings.account.BaseAccountsFragment;
import com.teltario.setupwizard.settings.accounts.AccountSyncSettings;
import com.teltario.setupwizard.util.ProviderUtils;
import com.teltario.setupwizard.util.SetupConstants;
import com.teltario.setupwizard.util.SetupUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SetupAccountsFragment extends BaseAccountsFragment {
    private static final String TAG = "SetupAccountsFragment";

    private static final boolean DEBUG = SetupConstants.DEBUG;

    /**
     * When true, onCreateView disables the back button in the status bar and sets two static flags
     * on SetupWizardActivity.
     */
    public static boolean hideStatusBar = false;

    public static boolean sIsFirstRun = false;

    /** The fragment flow's form of AccountsCallback.showAddAccount. */
    public interface OnAddAccountListener {
        void onAddAccount();
    }

    /** Opens the sync settings of one account (its state in the bundle). */
    public interface OnSetAccountSyncListener {
        void onSetAccountSync(Bundle bundle);
    }

    private OnSetAccountSyncListener onSetAccountSyncListener;

    private ProviderListener providerListener;

    private AccountsCallback accountsCallback;

    private CategoryPreference accountsCategory;
    private CheckBoxPreference masterSyncPref;
    private ManageAccountsPreference manageAccountsPref;
    private Context mContext;
    private ActionBar mActionBar = null;
    private String actionBarTitle = null;
    /**
     * Account type strings to leave out when the carrier check fails; filled from
     * getHiddenAccountTypes in onActivityCreated.
     */
    private HashSet hiddenAccountTypes = null;
    private HashSet attAccountTypes = null;

    /**
     * The sizes below are pixel values read from dimension resources in onAttach, before onCreate
     * uses them to build the rows.
     */
    private float textSize;
    private float itemTextSize;
    private int paddingLeft;
    private int rowHeight;
    private int leftMargin;
    private int padding;
    private int categoryPaddingTop;
    private int categoryPaddingBottom;
    private int listPaddingTop;
    private int listPaddingBottom;
    private int iconSize;

    public SetupAccountsFragment() {
    }

    /**
     * On an ATT carrier only types in attAccountTypes are shown. Otherwise any type in
     * hiddenAccountTypes is left out. Both sets are built in onActivityCreated, which must run
     * before the first accounts update.
     */
    private void addAccountPreference(Account account) {
		boolean showAccount = true;
		if (SetupUtils.isCarrier("ATT")) {
			showAccount = attAccountTypes.contains(account.type);
		} else {
			if (hiddenAccountTypes.contains(account.type)) {
				showAccount = false;
			}
		}

		if (showAccount) {
			// These authorities are stored in the row and read back by onSyncStateUpdated to work
			// out its sync status.
			ArrayList auths = getAuthoritiesForAccountType(account.type);

			Drawable icon = getDrawableForType(account.type);
			AccountPreference accountPref = new AccountPreference(
					getActivity(), account, icon, auths, true);
			accountPref.setTitleTextSize(textSize);
			accountPref.setIconPadding(iconSize);
			accountPref.setSummaryTextSize(itemTextSize);
			accountPref.setPaddingLeft(paddingLeft);
			accountPref.setMinHeight(rowHeight);
			accountsCategory.addPreference(accountPref);
		}
    }

    private void launchAddAccount(String accountType) {
        Log.v(TAG, "addAccount");

        // Passing the activity lets the account manager start the authenticator's add-account
        // screen itself; no callback is given, so the result is not observed here.
        AccountManager.get(getActivity())
                .addAccount(accountType, null, null, null, getActivity(), null, null);
    }

    private PreferenceScreen createPreferenceScreen() {
        // The screen already holds the rows inflated in onCreate, and rows appended here follow
        // them in this order: heading, sync checkbox, accounts category.
        PreferenceScreen root = getPreferenceScreen();
        root.addPreference(createCategory());
        // The checkbox must be created before it is added, because createMasterSyncPreference
        // assigns the masterSyncPref field.
        createMasterSyncPreference();
        root.addPreference(masterSyncPref);
        createAccountsCategory();
        root.addPreference(accountsCategory);
        return root;
    }

    private PreferenceCategory createCategory() {
        CategoryPreference category = new CategoryPreference(getActivity());
        category.setTitle(R.string.accounts_settings_title);
        category.setLayoutResource(R.layout.preference_category);
        // paddingLeft and the category paddings are set in onAttach, which the fragment lifecycle
        // runs before onCreate.
        category.setPadding(paddingLeft,
                categoryPaddingTop, 0, categoryPaddingBottom);

        return category;
    }

    private void createMasterSyncPreference() {
        masterSyncPref = new CheckBoxPreference(getActivity());
        masterSyncPref.setLayoutResource(R.layout.removable_preference);
        masterSyncPref.setTitle(R.string.master_sync_label);
        masterSyncPref.setSummary(R.string.master_sync_desc);
        masterSyncPref.setWidgetLayoutResource(R.layout.master_sync_switch);
        // The initial tick mirrors the global auto-sync setting; onResume and onSyncStateUpdated
        // refresh it later.
        setMasterSyncChecked(ContentResolver.getMasterSyncAutomatically());
    }

    private void createAccountsCategory() {
        CategoryPreference category = new CategoryPreference(getActivity());
        category.setTitle(R.string.accounts_title);
        category.setLayoutResource(R.layout.preference_category);
        category.setPadding(paddingLeft,
                listPaddingTop, 0, listPaddingBottom);
        // Starts empty; rows are added only by onAccountsUpdated, which clears it each time.
        accountsCategory = category;
    }

    private void createManageAccountsPreference() {
        // Built once per activity creation and reused by every accounts update, which re-adds it
        // only when at least one account exists.
        manageAccountsPref = new ManageAccountsPreference(this, getActivity());
        manageAccountsPref.setIcon(R.drawable.ic_settings_accounts);
        manageAccountsPref.setTitle(R.string.manage_accounts_title);
        manageAccountsPref.setSummary(null);
        // Nothing is stored for this row, since it only acts on click.
        manageAccountsPref.setPersistent(false);
        manageAccountsPref.setTextSizePx(textSize);
        manageAccountsPref.setPaddingLeft(paddingLeft);
        manageAccountsPref.setHeight(rowHeight);
    }

    private void onManageAccountsClicked() {
        accountsCallback.onManageAccounts();
    }

    private void applyListDivider() {
        ListView listView = getListView();
        listView.setDivider(getActivity().getResources().getDrawable(
                R.drawable.divider));
        listView.setDividerHeight(getActivity().getResources()
                .getDimensionPixelSize(
                        R.dimen.preference_inline_divider_height));
    }

    private void addProviderPreference(ProviderItem provider) {
		boolean showAccountType = true;
		if (SetupUtils.isCarrier("ATT")) {
			showAccountType = attAccountTypes.contains(provider.getType());
		} else {
			// Outside the carrier check the rule inverts: every type is shown unless it is in the
			// hidden set.
			showAccountType = !hiddenAccountTypes.contains(provider.getType());
		}

		if (showAccountType) {
			Drawable icon = getDrawableForType(provider.getType());
			AccountTypePreference preference = new AccountTypePreference(
					getActivity(), provider.getType(), icon, provider.getName());

			preference.setTitleTextSize(textSize);
			preference.setPaddingLeft(paddingLeft);
			preference.setMinHeight(rowHeight);
			accountsCategory.addPreference(preference);
		}
    }

    private boolean hasAccounts(Account[] accounts){
        return accounts != null && accounts.length != 0;
    }

    /**
     * For each provider, every account of its type becomes its own row; a provider with no account
     * gets an add-account row. Example: providers A and B with two accounts of type A gives two
     * account rows for A and one add row for B. Accounts whose type matches no provider get no
     * row.
     */
    private void addAccountsForProviders(ArrayList providers, Account[] accounts) {

        // The raw list from getProviders holds only ProviderItem objects, so the unchecked cast
        // holds.
        for (ProviderItem provider: (ArrayList<ProviderItem>)providers) {
            boolean hasAccount = false;
            if (accounts != null) {
                for (Account account : accounts) {
                	// The pcsync type never produces a row; getProviders drops it as a provider as
                	// well.
                	if ("com.teltario.pcsync".equals(account.type)) {
                		continue;
                	}
                    if (account.type.equals(provider.getType())) {
                        hasAccount = true;
                        addAccountPreference(account);
                    }
                    if (account.type.equals("com.google")) {
	                }
                }
            }
            if (!hasAccount) {
                addProviderPreference(provider);
            }
        }
    }

    /**
     * Builds one ProviderItem per authenticator except the pcsync type, filters the list with
     * ProviderUtils, sorts it by ProviderItem's natural order, then moves the one type matched by
     * name to the front. Example: types C, that type and A, once sorted, come out with that type
     * first, then A, then C.
     */
    private ArrayList getProviders() {
        ArrayList providers = new ArrayList();
        AuthenticatorDescription[] allAuthDescs = getAuthDescriptions();
        ProviderItem omlet = null;
        for (int i = 0; i < allAuthDescs.length; i++) {
            String providerType = allAuthDescs[i].type;
            CharSequence name = getLabelForType(providerType);
            ProviderItem pi;

            if ("com.teltario.pcsync".equals(providerType)) {
            	continue;
            }

            pi = new ProviderItem(name, providerType);
            providers.add(pi);
            if ("us.mobisocial.omlet.contacts".equals(providerType)) {
                omlet = pi;
            }
        }
        
        Log.i(TAG, "before sort" + providers);
        ProviderUtils.filterProviders(providers);
        Collections.sort(providers);
        Log.i(TAG, "after sort" + providers);

        // The remove-then-insert runs after sorting so the sort cannot move that provider away
        // from the first slot.
        if(omlet != null) {
            providers.remove(omlet);
            providers.add(0, omlet);
        }
        return providers;
    }

    private void setMasterSyncChecked(boolean status){
        masterSyncPref.setChecked(status);
    }

    public void setAccountsCallback(AccountsCallback accountsCallback) {
        this.accountsCallback = accountsCallback;
    }

    public void setProviderListener(ProviderListener providerListener) {
        this.providerListener = providerListener;
    }

    public void setOnAddAccountListener(OnAddAccountListener listener) {
        // Adapts the listener to an AccountsCallback by method reference, so this replaces any
        // callback given through setAccountsCallback, since both write the same field.
        setAccountsCallback(listener::onAddAccount);
    }

    public void setOnSetAccountSyncListener(OnSetAccountSyncListener listener) {
        this.onSetAccountSyncListener = listener;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Log.v(TAG, "onAccountsUpdated");
        // Updates that arrive after the fragment is detached are dropped, since building rows
        // needs the activity.
        if (getActivity() == null) return;
        // Every update rebuilds the category from scratch, so rows never pile up across repeated
        // updates.
        accountsCategory.removeAll();
        if (hasAccounts(accounts)) {
            // The manage row goes first so it sits above every account and provider row.
            accountsCategory.addPreference(manageAccountsPref);
        }
        addAccountsForProviders(getProviders(), accounts);
        // Refresh the sync status icons
        onSyncStateUpdated();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createManageAccountsPreference();
		updateAuthDescriptions();
		applyListDivider();

		// Both filter sets must exist before the first accounts update; that update comes from the
		// listener registered in onResume, which runs after this.
		hiddenAccountTypes = getHiddenAccountTypes(getActivity());

		// A fixed allow-list, consulted only when the carrier check matches; any type outside it
		// is hidden then.
		attAccountTypes = new HashSet();
		attAccountTypes.add("com.att.aab");
		attAccountTypes.add("com.android.email");
		attAccountTypes.add("com.teltario.account.asusservice");
		attAccountTypes.add("com.google");
		attAccountTypes.add("com.android.exchange");
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        // May be null when the activity has no action bar; onResume checks for that.
        mActionBar = activity.getActionBar();
        actionBarTitle = activity.getResources().getString(R.string.setting_label);
        textSize = activity.getResources().getDimensionPixelSize(R.dimen.textSizePlus);
        itemTextSize = activity.getResources().getDimensionPixelSize(R.dimen.textSize);
        paddingLeft = getResources().getDimensionPixelSize(R.dimen.preference_left);
        padding = getResources().getDimensionPixelSize(R.dimen.preference_padding);
        categoryPaddingTop = getResources().getDimensionPixelSize(R.dimen.category_padding_top);
        categoryPaddingBottom = getResources().getDimensionPixelSize(R.dimen.category_padding_bottom);
        listPaddingTop = getResources().getDimensionPixelSize(R.dimen.list_padding_top);
        listPaddingBottom = getResources().getDimensionPixelSize(R.dimen.list_padding_bottom);
        // Used as the minimum height of account and provider rows and as the manage row's height.
        rowHeight = getResources().getDimensionPixelSize(R.dimen.accounts_preference_right);
        leftMargin = getResources().getDimensionPixelSize(R.dimen.accounts_preference_margin_left);
    }

    @Override
    protected void onAuthDescriptionsUpdated() {
        for (int i = 0; i < accountsCategory.getPreferenceCount(); i++) {
            Preference pref = accountsCategory.getPreference(i);
            if (pref instanceof AccountPreference) {
                AccountPreference accPref = (AccountPreference)pref;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.accounts_preference);
        createPreferenceScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (DEBUG) Log.i(TAG, "display SetupAccountsFragment");
		if (hideStatusBar) {
			getActivity().findViewById(R.id.root).setSystemUiVisibility(View.STATUS_BAR_DISABLE_BACK);
			SetupWizardActivity.pendingStep = 0;
			SetupWizardActivity.systemUiLocked = true;
		}

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so account updates arrive only while the
        // fragment is resumed.
        AccountManager.get(getActivity()).removeOnAccountsUpdatedListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Taps are routed by row kind; each branch handles one row type and all others fall
        // through untouched.
        if (preference instanceof AccountPreference) {
            Account account = ((AccountPreference) preference).getAccount();
			// The ATT address book account starts a service instead of opening account settings;
			// any other account opens its sync settings where a listener is set.
			if (account.type.equals("com.att.aab")) {
				if (DEBUG) Log.d(TAG, "It's ATT AddressBook Account");
				Intent i = new Intent();
		        i.setAction("com.teltario.startAAB_account");
		        getActivity().startService(i);
			} else if (onSetAccountSyncListener != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelable(AccountSyncSettings.ACCOUNT_KEY, account);
				onSetAccountSyncListener.onSetAccountSync(bundle);
			}
        } else if (preference == manageAccountsPref) {
            onManageAccountsClicked();
        } else if (preference instanceof AccountTypePreference) {
            AccountTypePreference accPref = (AccountTypePreference) preference;
            if (DEBUG) {
                Log.d(TAG, "Attempting to add account of type "
                        + accPref.getAccountType());
            }
            // Tapping a provider row with no accounts starts adding an account of that type.
            launchAddAccount(accPref.getAccountType());
        } else if (preference == masterSyncPref) {
            // CheckBoxPreference flips its tick before the tree click is dispatched, so isChecked
            // already holds the new value that is written globally.
            ContentResolver.setMasterSyncAutomatically(masterSyncPref.isChecked());
        }

        // Every click is reported as handled, so no further default handling runs for any row.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            mActionBar.setTitle(actionBarTitle);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
        }
        // Back on this page: a recreate replays no sub-page.
        SetupWizardLauncherActivity.sSwitchAccountFrag = 0;
        // Refresh state
        AccountManager.get(getActivity()).addOnAccountsUpdatedListener(this, null, true);
        setMasterSyncChecked(ContentResolver.getMasterSyncAutomatically());
    }

    @Override
    protected void onSyncStateUpdated() {
        if (getActivity() == null) return;

        setMasterSyncChecked(ContentResolver.getMasterSyncAutomatically());
        List<SyncInfo> currentSyncs = ContentResolver.getCurrentSyncs();
        // Only the first sync currently running is considered when marking an account as syncing.
        SyncInfo syncInProg = currentSyncs != null && currentSyncs.size() > 0 ? currentSyncs.get(0) : null;

        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        HashSet<String> authorities = new HashSet<String>();
        // Only user-visible sync adapters count toward an account's active syncs.
        for (SyncAdapterType sat : syncAdapterTypes) {
            if (sat.isUserVisible()) authorities.add(sat.authority);
        }

        int count = accountsCategory.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference pref = accountsCategory.getPreference(i);
            if (pref instanceof AccountPreference) {
                AccountPreference accPref = (AccountPreference) pref;
                Account account = accPref.getAccount();

                long successEndTime = 0;
                int numSyncsActive = 0;
                boolean anyNotInSync = false;
                boolean inSync = false;
                ArrayList<String> auths = accPref.getAuthorities();
                if (auths != null) {
                    for (String authority : auths) {
                        SyncStatusInfo status = ContentResolver.getSyncStatus(account, authority);
                        // An authority counts as auto-synced only when its own flag, the global
                        // flag and a positive syncable state all hold.
                        final boolean masterSyncAutomatically = ContentResolver
                                .getSyncAutomatically(account, authority)
                                && ContentResolver.getMasterSyncAutomatically()
                                && ContentResolver.getIsSyncable(account, authority) > 0;
                        final boolean syncIsPending = ContentResolver
                                .isSyncPending(account, authority);
                        // Matches the running sync by authority and by an Account rebuilt from its
                        // name and type.
                        final boolean isInSync = (syncInProg != null && syncInProg.authority.equals(authority))
                                && new Account(syncInProg.account.name, syncInProg.account.type)
                                     .equals(account);

                        // A past failure flags the account only when auto-sync is on, the error is
                        // not "already in progress", and the authority is neither syncing now nor
                        // pending.
                        if (status != null && masterSyncAutomatically
                                && status.lastFailureTime != 0
                                && status.getLastFailureMesgAsInt(0)
                                        != ContentResolver.SYNC_ERROR_SYNC_ALREADY_IN_PROGRESS
                                && !isInSync && !syncIsPending) {
                            anyNotInSync = true;
                        }

                        inSync |= isInSync;

                        if (status != null && successEndTime < status.lastSuccessTime) {
                            successEndTime = status.lastSuccessTime;
                        }

                        if (masterSyncAutomatically && authorities.contains(authority)) {
                            numSyncsActive++;
                        }
                    }
                } else if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "no syncadapters found for " + account);
                }
                // Status is chosen in order: any flagged failure gives 2; no active auto-synced
                // authority gives 1; otherwise a running sync gives 3, else 0. Example: two
                // visible auto-synced authorities, no failures, none running and a lastSuccessTime
                // above 0 give setSyncStatus(0, true) followed by setSyncStatus(0, false).
                if (anyNotInSync) {
                    accPref.setSyncStatus(2, true);
                } else if (numSyncsActive == 0) {
                    accPref.setSyncStatus(1, true);
                } else if (numSyncsActive > 0) {
                    if (inSync) {
                        accPref.setSyncStatus(3, true);
                    } else {
                        accPref.setSyncStatus(0, true);
                        if (successEndTime > 0) {
                            accPref.setSyncStatus(0, false);
                        }
                    }
                } else {
                    accPref.setSyncStatus(1, true);
                }
            }
        }
    }
}
