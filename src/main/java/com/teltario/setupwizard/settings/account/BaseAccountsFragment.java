package com.teltario.setupwizard.settings.account;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Base of the account pages: knows the authenticators (label, icon), the sync authorities of each
 * account type and the hidden account types, and calls onSyncStateUpdated on the main thread
 * whenever the sync state changes while the page is resumed.
 */
public abstract class BaseAccountsFragment extends PreferenceFragment
        implements OnAccountsUpdateListener {
    private static final String TAG = "BaseAccountsFragment";

    final Handler mHandler = new Handler();
    private final SyncStatusListener mSyncStatusListener = new SyncStatusListener(this);
    private Object mStatusChangeListenerHandle;
    private AuthenticatorDescription[] mAuthDescs = new AuthenticatorDescription[0];
    private final Map<String, AuthenticatorDescription> mTypeToAuthDescription =
            new HashMap<String, AuthenticatorDescription>();

    @Override
    public void onResume() {
        super.onResume();
        mStatusChangeListenerHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE
                        | ContentResolver.SYNC_OBSERVER_TYPE_PENDING
                        | ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                mSyncStatusListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
    }

    protected void onSyncStateUpdated() {
    }

    protected void updateAuthDescriptions() {
        mAuthDescs = AccountManager.get(getActivity()).getAuthenticatorTypes();
        for (AuthenticatorDescription desc : mAuthDescs) {
            mTypeToAuthDescription.put(desc.type, desc);
        }
        onAuthDescriptionsUpdated();
    }

    protected void onAuthDescriptionsUpdated() {
    }

    protected AuthenticatorDescription[] getAuthDescriptions() {
        return mAuthDescs;
    }

    /**
     * The authenticator's label, or null for an unknown type or a missing package or resource.
     */
    protected CharSequence getLabelForType(String accountType) {
        AuthenticatorDescription desc = mTypeToAuthDescription.get(accountType);
        if (desc == null) {
            return null;
        }
        try {
            return getActivity().createPackageContext(desc.packageName, 0).getResources()
                    .getText(desc.labelId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.w(TAG, "No label for account type " + accountType);
            return null;
        }
    }

    /**
     * The authenticator's icon, or null for an unknown type or a missing package or resource.
     */
    protected Drawable getDrawableForType(String accountType) {
        AuthenticatorDescription desc = mTypeToAuthDescription.get(accountType);
        if (desc == null) {
            return null;
        }
        try {
            return getActivity().createPackageContext(desc.packageName, 0).getResources()
                    .getDrawable(desc.iconId);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.w(TAG, "No icon for account type " + accountType);
            return null;
        }
    }

    /**
     * The authorities of the sync adapters that serve this account type.
     */
    public ArrayList<String> getAuthoritiesForAccountType(String type) {
        ArrayList<String> authorities = new ArrayList<String>();
        for (SyncAdapterType sa : ContentResolver.getSyncAdapterTypes()) {
            if (sa.accountType.equals(type)) {
                authorities.add(sa.authority);
            }
        }
        return authorities;
    }

    /**
     * Account types the cloud service asks to keep off the list; empty when it is not there.
     */
    protected HashSet<String> getHiddenAccountTypes(Context context) {
        HashSet<String> types = new HashSet<String>();
        try {
            Cursor c = context.getContentResolver().query(
                    Uri.parse("content://com.teltario.service.account.clouds/exclude"),
                    null, null, null, null);
            if (c != null) {
                int column = c.getColumnIndex("account_type");
                while (c.moveToNext()) {
                    types.add(c.getString(column));
                }
                c.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "No hidden account types", e);
        }
        return types;
    }
}
