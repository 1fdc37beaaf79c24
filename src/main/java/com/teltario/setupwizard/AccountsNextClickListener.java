/*
 * Click handler that sends any click on its view to the setup accounts activity's goToGoogleDrive
 * step.
 */
package com.teltario.setupwizard;

import android.view.View;

class AccountsNextClickListener implements android.view.View.OnClickListener
{

	final SetupAccountsActivity activity;

	AccountsNextClickListener(SetupAccountsActivity setupActivity)
	{
		activity = setupActivity;
	}

	public void onClick(View view)
	{
		activity.goToGoogleDrive();
	}
}
