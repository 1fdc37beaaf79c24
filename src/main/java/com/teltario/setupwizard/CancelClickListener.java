/*
 * Click handler that ends the setup accounts activity with RESULT_CANCELED, whichever view was
 * clicked, so its caller receives a cancelled result.
 */
package com.teltario.setupwizard;

import android.app.Activity;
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
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}	
}
