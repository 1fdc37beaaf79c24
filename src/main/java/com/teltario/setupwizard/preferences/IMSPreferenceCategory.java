/*
 * Preference category header that, on every bind, gets wrap-content layout params and, once
 * setPadding has been called, the caller's four padding values.
 */
package com.teltario.setupwizard.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class IMSPreferenceCategory extends PreferenceCategory {

	private Context mContext;
	private int mLeftPadding;
	private int mTopPadding;
	private int mRightPadding;
	private int mBottomPadding;
	private boolean mUseDefaultPadding = true;

	public IMSPreferenceCategory(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		// New params are built on each bind, replacing whatever the header view had, so it wraps
		// its content in both directions.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);

		if (!mUseDefaultPadding) {
			view.setPadding(mLeftPadding, mTopPadding, mRightPadding,
					mBottomPadding);
		}

		super.onBindView(view);
	}

	/**
	 * This does not call notifyChanged, so the padding shows up only the next time the view is
	 * bound.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		mUseDefaultPadding = false;
		mLeftPadding = left;
		mTopPadding = top;
		mRightPadding = right;
		mBottomPadding = bottom;
	}
}
