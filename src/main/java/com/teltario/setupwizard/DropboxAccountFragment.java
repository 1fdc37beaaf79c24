/*
 * Inflates the sign-in page and scans the installed authenticators to decide whether its button
 * works. On click, the button asks AccountManager to add an account of ACCOUNT_TYPE, and onResume
 * sets the action bar title.
 */
package com.teltario.setupwizard;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Offers to sign in to Dropbox through the account type's authenticator. The button is enabled
 * only when an authenticator for that type is installed.
 */
public class DropboxAccountFragment extends Fragment {
    public static final String TAG = "DropboxAccountFragment";
    /**
     * Compared with equals against each authenticator's type, so it must match exactly, case
     * included.
     */
    public static final String ACCOUNT_TYPE = "com.dropbox.android.account";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.dropbox_account_fragment, container, false);
        Button signIn = fragView.findViewById(R.id.dropbox_signin_button);
        final AccountManager accountManager = AccountManager.get(getActivity());
        boolean available = false;
        for (AuthenticatorDescription desc : accountManager.getAuthenticatorTypes()) {
            // |= keeps the loop going; available ends true if any type matches and stays false
            // when none is installed.
            available |= ACCOUNT_TYPE.equals(desc.type);
        }
        signIn.setEnabled(available);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the activity lets AccountManager start the authenticator's sign-in
                // screen itself; with no callback, the result is not read here.
                accountManager.addAccount(ACCOUNT_TYPE, null, null, null, getActivity(), null,
                        null);
            }
        });
        return fragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.dropbox_account_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }
}
