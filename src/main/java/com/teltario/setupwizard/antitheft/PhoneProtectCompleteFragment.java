/*
 * Shows the phone-protection completion screen. onCreateView inflates its layout and routes the
 * learn-more button's clicks to this fragment. On each resume, the action bar captured in onAttach
 * gets its title and background set and its home button hidden.
 */
package com.teltario.setupwizard.antitheft;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltario.setupwizard.R;

public class PhoneProtectCompleteFragment extends Fragment implements
		View.OnClickListener {

	public static final String TAG = "PhoneProtectCompleteFragment";

	private Context mContext;
	private ActionBar mActionBar = null;


	private Button mLearnMoreButton;
	private String mTitleText;


	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// This is null when the host activity has no action bar, in which case onResume skips all
		// styling.
		mActionBar = activity.getActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.phone_protect_complete_fragment,
                container, false);
		// The button must exist in the inflated layout; otherwise the next line throws.
		mLearnMoreButton=fragView.findViewById(R.id.phone_protect_complete_learnmore_button);
		mLearnMoreButton.setOnClickListener(this);
		return fragView;
	}


	@Override
	public void onResume() {
		super.onResume();
		if (mActionBar != null) {
			// Runs on every resume, so the title and background are re-applied after another
			// screen has changed them.
			mActionBar.setTitle(getResources().getString(R.string.phone_protect_title));
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_mainpage_actionbar));
		} 
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onstop");
	}

	@Override
	public void onClick(View v) {
		// The switch has no cases, so a click has no effect.
		switch (v.getId()) {
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
