package com.teltario.setupwizard;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
	final SetupAccountsActivity activity;
	
	CancelClickListener(SetupAccountsActivity setupActivity)
	{
		activity = setupActivity;
	}

	public void onClick(View view)
	{
		// Result code 0 is Activity.RESULT_CANCELED.
		activity.setResult(0);
		activity.finish();
	}	
}
