/*
 * Shows a setup-wizard page with two buttons that start an external account flow, one to register
 * and one to sign in, by starting an activity for a fixed action with an event extra. Which layout
 * is inflated depends on whether a specific package is installed. onAttach captures the context,
 * action bar, title and account manager that later callbacks rely on, so it must run before
 * onCreateView and onResume. On each resume the page sets the action bar title. When the host
 * activity can prune fragments and an account of ACCOUNT_TYPE already exists, it also asks the
 * host to drop this page and advance.
 */
package com.teltario.setupwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltario.setupwizard.utils.FontManager;

public class AsusAccountFragment extends Fragment {

	public static final String TAG = "AsusAccountFragment";
	Context mContext = null;
	private ActionBar mActionBar = null;
	private String mTitleText = null;
	private AccountManager mAccountManager;
	public static final String ACCOUNT_TYPE = "com.teltario.account.asusservice";
	private Button mBottonCreateNew;
	private Button mBottonSignIn;
	private DynamicPruneFragments mFragmentPruner;

	private static final String KEY = "KEY_EVENT";
	private static final String ACTION = "com.teltario.accounts.addasus";
	private static final String EVENT_REGISTER = "register";
	private static final String EVENT_SIGN_IN = "sign_in";

	public static boolean sIsFirstRun = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mActionBar = activity.getActionBar();

		mTitleText = activity.getResources().getString(
				R.string.asus_account_title);
		
		mAccountManager = AccountManager.get(activity.getApplicationContext());

		// The pruning hook is optional; when the host does not implement it, mFragmentPruner stays
		// null and onResume never skips the page.
		if(activity instanceof DynamicPruneFragments)
			mFragmentPruner = (DynamicPruneFragments) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInsanceState) {
		View fragView;
		if (isDeviceODM()) {
			fragView =inflater.inflate(R.layout.asus_account_fragment_odm, container, false);
		} else {
			fragView =inflater.inflate(R.layout.asus_account_fragment, container, false);
		}
		
		mBottonCreateNew = fragView.findViewById(R.id.asus_account_create_button);
		mBottonSignIn = fragView.findViewById(R.id.asus_account_signin_button);
		
	    Typeface tf = FontManager.getTypefaceByFontName(mContext, "sans-serif-medium");
	    mBottonCreateNew.setTypeface(tf);
	    mBottonSignIn.setTypeface(tf);
		return fragView;
	}
    // The device counts as ODM when the "com.teltario.as" package is not installed
    private boolean isDeviceODM () {
    	PackageManager packageManager = mContext.getPackageManager();
		try {
			// Only whether this lookup throws matters; the returned package info is discarded.
			packageManager.getPackageInfo("com.teltario.as", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "The device is ODM");
			return true;
		}
		Log.i(TAG, "The device is Not ODM");
		return false;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBottonCreateNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTION);
				intent.putExtra(KEY, EVENT_REGISTER);

				// startActivity throws when no activity handles the action; the exception is only
				// printed, so the tap then does nothing.
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mBottonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ACTION);
				intent.putExtra(KEY, EVENT_SIGN_IN);

				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (mActionBar != null) {
			mActionBar.setTitle(mTitleText);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}

		// This check runs on every resume, so after the user returns from the register or sign-in
		// flow with a new account, the page is skipped.
		if(mFragmentPruner != null && hasAsusAccount(ACCOUNT_TYPE)){
			mFragmentPruner.removeSpecifyFragmentAndGoToNextOne(TAG);
		}
	}

	public Boolean hasAsusAccount(String accountType) {
		Account[] accounts = mAccountManager.getAccountsByType(accountType);
		// Any number of accounts of the type counts as present; an empty array yields false.
		return accounts.length == 0 ? false : true;
	}
}
