/*
 * Shows the account types that can be added on this device as a preference list, and starts the
 * system add-account flow for the one the user taps. On attach it reads the title and sizes. On
 * create it loads the preferences from XML. When the activity is created it loads the excluded
 * types from a content provider, caches the authenticator descriptions by type, and then builds
 * the provider list, so the exclusion set and the description map must both be filled before the
 * list is built. Tapping a row hands its account type to AccountManager.
 */
package com.teltario.setupwizard;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltario.setupwizard.settings.account.AccountTypePreference;
import com.teltario.setupwizard.util.AccountUtils;
import com.teltario.setupwizard.util.SetupConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AddAccountFragment extends PreferenceFragment {

    /**
     * Gates the debug logging in onCreateView and onPreferenceTreeClick.
     */
    private static final boolean         DEBUG = SetupConstants.DEBUG;

    /**
     * Read from resources in onAttach and set as the action bar title in each onResume.
     */
    private String                       title = null;
    /**
     * When set, onCreateView makes the status bar visible again and records that in
     * SetupWizardActivity's static fields.
     */
    public static boolean                sHideStatusBar = false;
    public static boolean                sIsFirstRun = false;

    /** A provider as utils.ProviderUtils sees it: ProviderItem is one. */
    public interface ProviderEntry {
        String getType();
    }

    /**
     * Captured in onAttach and may be null, so onResume checks it before styling the bar.
     */
    private ActionBar mActionBar = null;
    private AuthenticatorDescription[]   authDescriptions;
    /**
     * Filled by updateAuthDescriptions and keyed by account type. The label and icon lookups
     * return null for a type missing here. Entries are never removed, and a repeated type
     * overwrites the earlier entry.
     */
    private Map<String, AuthenticatorDescription> descriptionMap = new HashMap<String, AuthenticatorDescription>();
    private PreferenceScreen             preferenceScreen;
    /**
     * The account type icon size in pixels. It is passed as the title text size.
     */
    private float                        iconSize;
    /**
     * Left padding in pixels given to each account type row. Read in onAttach.
     */
    private int                          textPadding;
    private HashMap typeCache = null;
    /**
     * Guards the one-time load of excludedTypes in getFilteroutAccountType.
     */
    private Object                       mLock = new Object();
    /**
     * Stays null until getFilteroutAccountType first runs. onAuthDescriptionsUpdated calls
     * contains on it, so it must be loaded first.
     */
    private HashSet                      excludedTypes = null;

    // add account
    private void addAccount(String accountType) {
        // Passing the activity and no callback lets the account manager start the authenticator's
        // own add-account screen. The result is not read here.
        AccountManager.get(getActivity()).addAccount(accountType, null, null, null, getActivity(),
                null, null);
    }

    private void setupDivider() {
        // Needs the fragment's list view, so it is only called from onActivityCreated, after the
        // view exists.
        ListView lv = getListView();
        lv.setDivider(getActivity().getResources().getDrawable(R.drawable.setup_divider));
        lv.setDividerHeight(getActivity().getResources().getDimensionPixelSize(
                R.dimen.setup_divider_height));
    }

    /**
     * The com.teltario.pcsync type and excluded types are dropped. With exactly one provider, the
     * screen keeps its XML content. With none, only a warning is logged.
     */
    private void onAuthDescriptionsUpdated() {
        ArrayList<ProviderItem> providers = new ArrayList<ProviderItem>();

        ProviderItem preferred = null;

        // Create list of providers from available authenticators
        for (int i = 0; i < authDescriptions.length; i++) {
            String type = authDescriptions[i].type;
            // Can be null when the authenticator's package or label resource can't be loaded.
            // ProviderItem sorts null labels before all others.
            CharSequence name = getLabelForType(type);

            if (!"com.teltario.pcsync".equals(type)) {
                if (!excludedTypes.contains(type)) {
                    ProviderItem pi = new ProviderItem(name, type);

                    // this type is put on the top
                    if ("us.mobisocial.omlet.contacts".equals(type)) {
                        // Only remembered here. It is moved to the front after sorting, so the
                        // alphabetical order does not bury it.
                        preferred = pi;
                    }

                    providers.add(pi);
                }
            }
        }

        // 1. if empty, print Warning log. 2. if only one, we do nothing. 3. else list the
        // account providers
        if (providers.size() == 1) {

        } else if (providers.size() > 0) {
            AccountUtils.removeDuplicateExchangeTypes(providers);

            // Sorts by label, ignoring case, through ProviderItem.compareTo.
            Collections.sort(providers);

            // move preferred to front
            if (preferred != null) {
                // Example: sorted [A, B, P], where P is the preferred item, becomes [P, A, B]
                // after this remove and insert at index 0.
                providers.remove(preferred);
                providers.add(0, preferred);
            }

            // list the account providers, if more than one
            preferenceScreen.removeAll();

            for (ProviderItem provider : providers) {
                // May be null when the authenticator's icon can't be loaded.
                Drawable typeDrawable = getDrawableForType(provider.type);
                AccountTypePreference typePref = new AccountTypePreference(getActivity(), provider.type,
                        typeDrawable, provider.label);
                // The icon size is passed as the title text size, as the field's comment notes.
                typePref.setTitleTextSize(iconSize);
                typePref.setPaddingLeft(textPadding);

                preferenceScreen.addPreference(typePref);
            }
        } else {
            Log.w("AddAccountFragment", "No providers found for authorities");
        }
    }

    private void updateAuthDescriptions() {
        // Replaces the whole array on each call, but descriptionMap is only added to and never
        // cleared.
        authDescriptions = AccountManager.get(getActivity()).getAuthenticatorTypes();

        for (int i = 0; i < authDescriptions.length; i++) {
            descriptionMap.put(authDescriptions[i].type, authDescriptions[i]);
        }

        // Runs after the map is filled, because the label and icon lookups read it.
        onAuthDescriptionsUpdated();
    }

    protected Drawable getDrawableForType(final String accountType) {
        Drawable icon = null;
        if (descriptionMap.containsKey(accountType)) {
            try {
                AuthenticatorDescription desc = descriptionMap.get(accountType);
                // The icon lives in the authenticator's own package, so a context for that package
                // is needed to resolve desc.iconId. Any failure leaves the result null.
                Context authContext = getActivity().createPackageContext(desc.packageName, 0);
                icon = authContext.getResources().getDrawable(desc.iconId);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AddAccountFragment", "No icon name for account type " + accountType);
            } catch (Resources.NotFoundException e) {
                Log.w("AddAccountFragment", "No icon resource for account type " + accountType);
            }
        }
        return icon;
    }

    /**
     * Lazily loads, once, the set of account types to hide from the list. Each row of the exclude
     * URI adds its account_type column. The set is assigned before the query, so a null cursor or
     * a thrown exception leaves an empty or partly filled set, and later calls return that set
     * without querying again.
     */
    public HashSet getFilteroutAccountType(Context context) {
        try {
            synchronized (mLock) {
                if (excludedTypes == null) {
                    excludedTypes = new HashSet();
                    Uri excludedURL = Uri.parse("content://com.teltario.service.account.clouds/exclude");
                    Cursor cursor = context.getContentResolver().query(
                            excludedURL, null, null, null, null);
                    if (cursor != null) {
                        int accountTypeId = cursor.getColumnIndex("account_type");
                        while (cursor.moveToNext()) {
                            excludedTypes.add(cursor.getString(accountTypeId));
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return excludedTypes;
    }

    /**
     * Obtains the label for an account type from the authenticator cache.
     */
    protected CharSequence getLabelForType(final String accountType) {
        CharSequence label = null;
        if (descriptionMap.containsKey(accountType)) {
            try {
                AuthenticatorDescription desc = descriptionMap.get(accountType);
                // Like getDrawableForType, this resolves desc.labelId against the authenticator
                // package's resources and returns null on any lookup failure.
                Context authContext = getActivity().createPackageContext(desc.packageName, 0);
                label = authContext.getResources().getText(desc.labelId);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AddAccountFragment", "No label name for account type " + accountType);
            } catch (Resources.NotFoundException e) {
                Log.w("AddAccountFragment", "No label resource for account type " + accountType);
            }
        }
        return label;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order of these steps matters: the screen must be set, then the exclusion set loaded,
        // before updateAuthDescriptions builds rows. The divider comes last because it needs the
        // list view.
        preferenceScreen = this.getPreferenceScreen();
        excludedTypes = getFilteroutAccountType(getActivity());
        updateAuthDescriptions();
        setupDivider();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActionBar = activity.getActionBar();
        title = activity.getResources().getString(R.string.add_account_label);
        // The pixel size is stored as a float because it is later used as a text size.
        iconSize = activity.getResources().getDimensionPixelSize(R.dimen.account_type_icon_size);
        textPadding = getResources().getDimensionPixelSize(R.dimen.account_type_text_padding);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the default screen. This screen is left as it is when exactly one provider is
        // found.
        this.addPreferencesFromResource(R.xml.account_screen_add_account);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (DEBUG) Log.i("AddAccountFragment", "display AddAccountFragment");
        if (sHideStatusBar) {
            // Undoes a hidden status bar on the activity's root container when this screen
            // appears.
            getActivity().findViewById(R.id.root_container).setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            SetupWizardActivity.sStatusBarMode = 1;
            SetupWizardActivity.sStatusBarHidden = false;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof AccountTypePreference) {
            AccountTypePreference authPref = (AccountTypePreference) preference;
            if (DEBUG) Log.d("AddAccountFragment", "Attempting"
                    + " to add account of type " + authPref.getAccountType());
            addAccount(authPref.getAccountType());
        }

        // Returns true for every preference, so every click counts as handled, whether or not it
        // started an account flow.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActionBar != null) {
            // Re-applied on every resume, so the title and home-as-up state return after another
            // screen changes the bar.
            mActionBar.setTitle(title);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setHomeButtonEnabled(true);
        }
    }
}
