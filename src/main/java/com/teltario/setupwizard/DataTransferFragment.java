/*
 * Shows the data transfer page as a preference fragment inside its own layout, filled from
 * R.xml.data_transfer_prefs. On screens of normal size or smaller, it scrolls the page to the
 * bottom once layout has run. On each resume it sets the action bar title, read at attach time,
 * and hides the home button.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

public class DataTransferFragment extends PreferenceFragment {
    public static final String TAG = "DataTransferFragment";

    private ListView mListView;
    private Context mContext;
    private ScrollView scrollView;
    private ActionBar mActionBar = null;
    private String mTitleText;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
        mTitleText = activity.getResources().getString(R.string.data_transfer_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View fragView = inflater.inflate(R.layout.data_transfer_fragment, container, false);
        // screenLayout is masked down to its size bits, and the size constants grow with size.
        // Small and normal screens pass this test; large and xlarge screens skip the auto-scroll.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            scrollView = fragView.findViewById(R.id.data_transfer_scrollview);
            // Posted so fullScroll runs after layout; run directly, the content would have no
            // height yet and there would be nothing to scroll.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        // PreferenceFragment binds preferences to a ListView with id android.R.id.list, so the
        // inflated data_transfer_fragment layout has to contain one.
        addPreferencesFromResource(R.xml.data_transfer_prefs);
        return fragView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActionBar != null) {
            mActionBar.setTitle(mTitleText);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

}
