/*
 * Shows the wizard's final "complete" screen. onAttach reads the host's action bar and the title
 * string, onCreateView inflates a fixed layout, and onResume sets the title, turns off the home
 * and up controls and sets the bar background each time the page comes to the front.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.setupwizard.utils.Constants;

public class CompleteFragment extends Fragment{
	public static final String TAG = "CompleteFragment";
    private static final boolean DEBUG = Constants.DEBUG;

    private ActionBar mActionBar = null;
    private String mTitleText = null;

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

        /** get correct action bar */
        mActionBar = activity.getActionBar();
        mTitleText = activity.getResources().getString(R.string.complete_title);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(DEBUG) Log.i(TAG, "display CompleteFragment");
		return inflater.inflate(R.layout.complete_fragment, container, false);
	}

	@Override
    public void onResume() {
    	super.onResume();

        if(mActionBar != null) {
            mActionBar.setTitle(mTitleText);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            
            // getResources() needs the fragment to be attached, which is the case in onResume.
            mActionBar.setBackgroundDrawable(getResources().
            		getDrawable(R.drawable.asus_mainpage_actionbar));
        }
    }
}
