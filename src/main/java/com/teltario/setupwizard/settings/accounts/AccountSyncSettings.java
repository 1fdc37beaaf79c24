/*
 * Builds a preference screen of check boxes for the account passed in the arguments and writes
 * each toggle straight back to the sync settings. onCreate keeps the account in mAccount, and each
 * row's key carries its sync authority, so onPreferenceTreeClick can tell which setting a click
 * changes.
 */
package com.teltario.setupwizard.settings.accounts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Sync switches of one account, shown as a sub-page of the accounts page: one row per
 * user-visible sync adapter of the account's type, saved through ContentResolver. The account
 * comes in the arguments under ACCOUNT_KEY.
 */
public class AccountSyncSettings extends PreferenceFragment {
    public static final String ACCOUNT_KEY = "account";
    public static boolean sIsFirstRun = false;

    private Account mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        // With no arguments, or no account in them, mAccount stays null and the loop is skipped.
        // The screen then has no rows, so onPreferenceTreeClick never gets a check box while the
        // account is null.
        mAccount = getArguments() == null ? null
                : getArguments().getParcelable(ACCOUNT_KEY);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        if (mAccount != null) {
            getActivity().setTitle(mAccount.name);
            for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
                if (!type.accountType.equals(mAccount.type) || !type.isUserVisible()) {
                    continue;
                }
                ProviderInfo provider = context.getPackageManager()
                        .resolveContentProvider(type.authority, 0);
                CheckBoxPreference row = new CheckBoxPreference(context);
                // The key holds the authority, which onPreferenceTreeClick passes to
                // setSyncAutomatically.
                row.setKey(type.authority);
                // When no content provider resolves for the authority, the raw authority string is
                // the title.
                row.setTitle(provider == null ? type.authority
                        : provider.loadLabel(context.getPackageManager()));
                // Not persisted, because the state lives in the sync settings. Each time the page
                // is created, the box is set again from getSyncAutomatically.
                row.setPersistent(false);
                row.setChecked(ContentResolver.getSyncAutomatically(mAccount, type.authority));
                root.addPreference(row);
            }
        }
        setPreferenceScreen(root);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // By the time a click reaches the fragment, the check box has already toggled, so
        // isChecked is the new value to store.
        if (preference instanceof CheckBoxPreference) {
            ContentResolver.setSyncAutomatically(mAccount, preference.getKey(),
                    ((CheckBoxPreference) preference).isChecked());
            // Returning true marks the click as handled, so the default handling is skipped.
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }
}
