/*
 * Lets the user turn mobile data on or off from a two-row single-choice list, and keeps the
 * checked row in step with the system setting. Row 0 means enabled and any other row disabled.
 * When the telephony service binder exists, the choice goes straight to Reflection.setDataEnabled
 * and any stored preference is removed. Otherwise the choice is saved under
 * MOBILE_DATA_ENABLED_PREF. Reading the state prefers that stored value, then the binder, then
 * defaults to true. An observer on Settings.Global.MOBILE_DATA, active between onResume and
 * onPause, refreshes the checked row on each change.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltario.setupwizard.unbundle.Reflection;
import com.teltario.setupwizard.utils.CheckDeviceProperty;

public class DataConnectionFragment extends Fragment {
    public static final String TAG = "DataConnectionFragment";
    /**
     * Key for a choice made while the telephony service was unavailable. While present, it
     * overrides the live state in isMobileDataEnabled.
     */
    public static final String MOBILE_DATA_ENABLED_PREF = "MobileDataEnabled";

    private ListView mListView = null;
    private ContentObserver mDataConnectionObserver;
    private SharedPreferences mPreferences;
    /**
     * Created together with mPreferences in onResume, so the click handler and isMobileDataEnabled
     * depend on onResume having run first.
     */
    private SharedPreferences.Editor mEditor;
    Context mContext = null;
    private ActionBar mActionBar = null;
    private String mTitleText = null;

    private boolean mIsMultiSimEnabled = false;
    private static final int SIM_1 = 0;
    private static final int SIM_2 = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
        // Read once at attach time and applied to the action bar on every resume.
        mTitleText = activity.getResources().getString(R.string.data_connection_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInsanceState) {
        View fragView = inflater.inflate(R.layout.data_connection_fragment, container, false);
        mListView = fragView.findViewById(R.id.connection_list);
        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Init ListView
        String[] choiceTitle = getResources().getStringArray(R.array.data_connection_entries);
        mListView.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item_single_choice,
                choiceTitle));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Add listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 enables data, so the first entry of R.array.data_connection_entries
                // has to be the enabling choice.
                if (position == 0) {
                    setMobileDataEnabled(true);
                } else {
                    setMobileDataEnabled(false);
                }
            }
        });

        mIsMultiSimEnabled = CheckDeviceProperty.isMultiSimEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared preferences of the setup wizard
        if (mPreferences == null) {
            mPreferences =
                    mContext.getSharedPreferences("setupwizard_shared_preferences",
                            Context.MODE_PRIVATE);
            mEditor = mPreferences.edit();
        }
        // Registering before reading the current state means a setting change right after the read
        // still triggers a refresh.
        registerDataConnectionContentObserver();
        // Update UI to reflect current state
        setUiAsMobileDataEnabled(isMobileDataEnabled());

        if (mActionBar != null) {
            mActionBar.setTitle(mTitleText);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.asus_mainpage_actionbar));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterDataConnectionContentObserver();
    }

    /**
     * In single-choice mode, checking one row unchecks the other, so exactly one of rows 0 and 1
     * ends up checked.
     */
    private void setUiAsMobileDataEnabled(boolean mobileDataEnabled) {
        if (mobileDataEnabled) {
            mListView.setItemChecked(0, true);
        } else {
            mListView.setItemChecked(1, true);
        }
    }

    private void setMobileDataEnabled(boolean enabled) {
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        if (b != null) {
            // Set enabled data immediately
            Reflection.setDataEnabled(b, enabled);
            // Remove obsolete pref
            if (mPreferences.contains(MOBILE_DATA_ENABLED_PREF)) {
                mEditor.remove(MOBILE_DATA_ENABLED_PREF);
                mEditor.commit();
            }
        } else {
            // Phone service not available; keep the choice in preferences
            mEditor.putBoolean(MOBILE_DATA_ENABLED_PREF, enabled);
            mEditor.commit();
        }
    }

    private boolean isMobileDataEnabled() {
        // Used when there is neither a stored value nor a telephony binder; data then counts as
        // enabled and row 0 is checked.
        boolean isEnable = true;

        if (mPreferences.contains(MOBILE_DATA_ENABLED_PREF)) {
            isEnable = mPreferences.getBoolean(MOBILE_DATA_ENABLED_PREF, true);
        } else {
            IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
            if (b != null) {
                isEnable = Reflection.getDataEnabled(b);
            }
        }

        return isEnable;
    }

    private void registerDataConnectionContentObserver() {
        // A fresh observer is made on every resume. The Handler binds to the calling main thread's
        // looper, so onChange runs there and can update the ListView.
        mDataConnectionObserver = new DataConnectionContentObserver(new Handler());
        ContentResolver contentResolver = mContext.getContentResolver();

        Uri data_enabled_uri = Settings.Global.getUriFor(
                Settings.Global.MOBILE_DATA);

        // With notifyForDescendants set to true, changes to URIs beneath the MOBILE_DATA URI also
        // trigger onChange.
        contentResolver
                .registerContentObserver(data_enabled_uri, true, mDataConnectionObserver);
    }

    private void unregisterDataConnectionContentObserver() {
        // Failures here are swallowed so that onPause cannot fail during unregistering.
        try {
            if (mContext != null) {
                ContentResolver contentResolver = mContext.getContentResolver();
                contentResolver.unregisterContentObserver(mDataConnectionObserver);
            }
        } catch (Exception e) {
            // Ignore failures while unregistering.
        }
    }

    private class DataConnectionContentObserver extends ContentObserver {
        DataConnectionContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.v(TAG, "onChange");
            // Re-reads through isMobileDataEnabled, so a stored preference still wins over the
            // newly changed system value.
            setUiAsMobileDataEnabled(isMobileDataEnabled());
        }
    }

}
