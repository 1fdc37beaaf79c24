/*
 * Keeps the setup wizard's ordered list of page tags and turns a tag into a new fragment shown in
 * the activity's fragment container. A caller creates it with newInstance for the default order,
 * or with restoreInstance from a saved bundle. It then steps through tags with getNextFragment and
 * getPreviousFragment and shows one with setCurFrag. onSaveInstanceState writes the current list
 * back, so removed pages stay removed after a restore. Callbacks from the accounts and date-time
 * pages push sub-screens onto the back stack, and each transaction casts the context to Activity.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.teltario.setupwizard.settings.ZonePicker;
import com.teltario.setupwizard.settings.accounts.AccountSyncSettings;

import java.util.LinkedList;

public class FragmentSwitcher implements SetupAccountsFragment.OnAddAccountListener,
		SetupAccountsFragment.OnSetAccountSyncListener, DateTimeFragment.OnTimeZoneSetupListener {
	private final static String TAG = "FragmentSwitcher";
	
	private static final String KEY_CURRENT_FRAGMENT_SEQUENCE = "KEY_CURRENT_FRAGMENT_SEQUENCE";
	
	/**
	 * The order of tags here is the navigation order; tags are compared by equals, and
	 * indexOf-based lookups see only the first copy of a duplicate.
	 */
	private LinkedList<String> mFragmentList;
	private Context mContext;
	private AddAccountFragment mAddAccountFragment;
	private AccountSyncSettings mAccountSyncSettings;
	/**
	 * Starts as an empty bundle and is replaced by the bundle of each account-sync request.
	 */
	public Bundle mAccountState;
	private DateTimeFragment mDateTimeFragment;
	private ZonePicker mZonePicker;

	private FragmentSwitcher(Context context) {
		mFragmentList = new LinkedList<String>();
		mAccountState = new Bundle();
		mContext = context;
	}
	
	public static FragmentSwitcher newInstance(Context context) {
		FragmentSwitcher transitionMachine = new FragmentSwitcher(context);
		transitionMachine.addFragments();

		
		return transitionMachine;
	}

	/**
	 * savedInstanceState itself must be non-null; only a missing or null array under the key falls
	 * back to the default order.
	 */
	public static FragmentSwitcher restoreInstance(Context context, Bundle savedInstanceState) {
		FragmentSwitcher transitionMachine = new FragmentSwitcher(context);
		
		String[] fragments = savedInstanceState.getStringArray(KEY_CURRENT_FRAGMENT_SEQUENCE);
		if (fragments != null) {
			transitionMachine.restoreFragSequence(fragments);
		} else {
			Log.w(TAG, "Cannot get fragments from given bundle. Use default fragments.");
			transitionMachine.addFragments();
		}
		
		return transitionMachine;
	}

	/**
	 * The strings must match the tags in getCorrespondingFragment, or the page shows as a blank
	 * Fragment.
	 */
	private void addFragments() {
		// append Welcome Fragment
		mFragmentList.add("WelcomeFragment");
		
		// append input method page
		mFragmentList.add("InputMethodFragment");

		// append networks page
		mFragmentList.add("DataConnectionFragment");
		mFragmentList.add("WifiSettingsFragment");
		// append setup account page
		mFragmentList.add("DummyFragment");
		mFragmentList.add("AsusAccountFragment");
		mFragmentList.add("SetupAccountsFragment");
		
		mFragmentList.add("DateTimeFragment");
		mFragmentList.add("DropboxAccountFragment");
		mFragmentList.add("DataCollectionFragment");
		mFragmentList.add("CompleteFragment");
	}
	
	private void restoreFragSequence(String[] fragments) {
		for(int i = 0; i < fragments.length; i++) {
			mFragmentList.add(fragments[i]);
		}
	}
	
	public boolean isSpecifyFragmentExist(String fragmentTag) {
		boolean isExist = false;
		for(String fragment : mFragmentList) {
			if (fragment.equals(fragmentTag)) {
				isExist = true;
			}
		}
		return isExist;
	}

	/**
	 * Writes under the same key restoreInstance reads, so the sequence, including any removals,
	 * survives recreation.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		String[] fragments = new String[mFragmentList.size()];
		for(int i=0; i<fragments.length; i++) {
			fragments[i] = mFragmentList.get(i);
		}
		
		savedInstanceState.putStringArray(KEY_CURRENT_FRAGMENT_SEQUENCE, fragments);
	}
	
	/**
	 * Any exception, such as a context that is not an Activity, is only logged, and the current
	 * page stays on screen.
	 */
	public void setCurFrag(String fragmentTag) {
		try {
			Fragment fragment = getCorrespondingFragment(fragmentTag);
			
			FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			// Drops a sub-screen pushed by onAddAccount, onSetAccountSync or onTimeZoneSetup
			// before the page is replaced; the pop is queued, not run at once.
			fragmentManager.popBackStack();

			transaction.replace(R.id.fragment_container, fragment);
			// Allowing state loss lets a page switch happen even after the activity has saved its
			// state.
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * An unknown tag gives indexOf -1, so index is 0 and the first tag is returned; for the last
	 * of 11 tags index is 11, which fails the size check, so the same tag comes back.
	 */
	public String getNextFragment(String curFrag) {
		int index = mFragmentList.indexOf(curFrag)+1;
		if (index >= 0 && index < mFragmentList.size()) {
			return mFragmentList.get(mFragmentList.indexOf(curFrag) + 1);
		} else {
			return curFrag;
		}
	}
	
	/**
	 * The first tag gives -1 and an unknown tag -2, and both return curFrag unchanged.
	 */
	public String getPreviousFragment(String curFrag) {
		int index = mFragmentList.indexOf(curFrag)-1;
		if (index >= 0 && index < mFragmentList.size()) {
			return mFragmentList.get(mFragmentList.indexOf(curFrag) -1);
		} else {
			return curFrag;
		}

	}

	/**
	 * Builds a fresh instance on every call, so page state is not kept between visits; only the
	 * date-time page is stored, for setTimeAndDate.
	 */
	private Fragment getCorrespondingFragment(String fragmentTag) {
		Fragment fragment;

		if (fragmentTag.equals("WelcomeFragment")) {
			fragment = new WelcomeFragment();
		} else if (fragmentTag.equals("DataConnectionFragment")) {
			fragment = new DataConnectionFragment();
		} else if (fragmentTag.equals("WifiSettingsFragment")) {
			fragment = new WifiSettingsFragment();
		} else if (fragmentTag.equals("SetupAccountsFragment")) {
			SetupAccountsFragment setupAccountsFragment = new SetupAccountsFragment();
			setupAccountsFragment.setOnAddAccountListener(this);
			setupAccountsFragment.setOnSetAccountSyncListener(this);
			fragment = setupAccountsFragment;
		} else if (fragmentTag.equals("InputMethodFragment")) {
			fragment = new InputMethodFragment();
		} else if (fragmentTag.equals("DateTimeFragment")) {
			DateTimeFragment dateTimeFragment = new DateTimeFragment();
			dateTimeFragment.setOnTimeZoneSetupListener(this);
			fragment = dateTimeFragment;
			mDateTimeFragment = dateTimeFragment;
		} else if (fragmentTag.equals("DummyFragment")) {
			fragment = new DummyFragment();
		} else if (fragmentTag.equals("AsusAccountFragment")) {			
			fragment = new AsusAccountFragment();
		} else if (fragmentTag.equals("DropboxAccountFragment")) {			
			fragment = new DropboxAccountFragment();
		} else if (fragmentTag.equals("CompleteFragment")) {			
			fragment = new CompleteFragment();
		} else if (fragmentTag.equals("DataCollectionFragment")) {			
			fragment = new DataCollectionFragment();
		} else {
			Log.w(TAG, "No such fragment whose tag is " + fragmentTag);
			fragment = new Fragment();
		}

		return fragment;
	}

	public int getListSize() {
		return mFragmentList.size();
	}
	
	public boolean isLastFragment(String curFrag) {
		
		// On an empty list this asks for index -1 and throws.
		String lastFrag = mFragmentList.get(getListSize()-1);
		if (lastFrag.equals(curFrag)) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getIndexOf(String curfrag) {
		return mFragmentList.indexOf(curfrag);
	}
	
	/**
	 * Removes only the first matching tag; an absent tag leaves the list unchanged.
	 */
	public void removeFragment(String curfrag) {
		mFragmentList.remove(curfrag);
	}

	/**
	 * Writes static fields, so the flag applies to every instance of these classes, including ones
	 * created later.
	 */
	public void setFirstRun(boolean isFirstRun) {
		WifiSettingsFragment.sIsFirstRun = isFirstRun;
		SetupAccountsFragment.sIsFirstRun = isFirstRun;
		AddAccountFragment.sIsFirstRun = isFirstRun;
		AccountSyncSettings.sIsFirstRun = isFirstRun;
		WelcomeFragment.sIsFirstRun = isFirstRun;
		DateTimeFragment.sIsFirstRun = isFirstRun;
		ZonePicker.sIsFirstRun = isFirstRun;

	}

	/**
	 * Does nothing until getCorrespondingFragment has built the date-time page in this instance; a
	 * restored instance starts with it null.
	 */
	public void setTimeAndDate() {
		if (mDateTimeFragment != null) {
			mDateTimeFragment.setTimeAndDate(mContext);
		}
	}

	/**
	 * Adding to the back stack lets Back, or the pop in setCurFrag, return to the accounts page;
	 * plain commit throws if called after state is saved.
	 */
	@Override
	public void onAddAccount() {
		FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		SetupWizardLauncherActivity.sSwitchAccountFrag = 1;
		mAddAccountFragment = new AddAccountFragment();
		transaction.replace(R.id.fragment_container, mAddAccountFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onSetAccountSync(Bundle bundle) {
		mAccountState = bundle;
		FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		SetupWizardLauncherActivity.sSwitchAccountFrag = 2;
		mAccountSyncSettings = new AccountSyncSettings();
		mAccountSyncSettings.setArguments(bundle);
		transaction.replace(R.id.fragment_container, mAccountSyncSettings);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onTimeZoneSetup() {
		Log.v(TAG, "show onTimeZoneSetup....");
		
		FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		SetupWizardLauncherActivity.sSwitchDateTimeFrag = 1;
		mZonePicker = new ZonePicker();
		transaction.replace(R.id.fragment_container, mZonePicker);
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
