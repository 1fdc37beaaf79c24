/*
 * Setup step that hands off to an external product registration screen. onCreate goes straight to
 * account setup when that step is disabled or already done. Otherwise it starts registration,
 * unless it is being restored from a saved state. The registration result code is kept in state,
 * saved across restarts and sent back as the STATE extra on the next launch. That code picks
 * whether to go to account setup, finish, or both, and request 70001 relaunches registration.
 */
package com.teltario.setupwizard;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.teltario.setupwizard.util.SetupUtils;

import java.util.List;

public class NewAsusAccountActivity extends BaseActivity {

	private int state = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code outside 11 to 15 is still stored in state, so it is sent on the next
		// launch, but it triggers no navigation.
		if (requestCode == 20002) {
			state = resultCode;
			switch (resultCode) {
				case 11:
					goToSetupAccounts();
					break;
				case 12:
					finish();
					finish();
					break;
				case 13:
					finish();
					break;
				case 14:
					goToSetupAccounts();
					finish();
					break;
                case 15:
                    finish();
                    break;
			}
		} else if (requestCode == 70001) {
			startProductRegisterActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!SetupUtils.isAccountSetupEnabled(this) || SetupUtils.isAccountSetupDone(this)) {
			goToSetupAccounts();
			finish();
		} else if (savedInstanceState == null || !savedInstanceState.containsKey("state")) {
			startProductRegisterActivity();
		} else if (savedInstanceState.containsKey("state")) {
			state = savedInstanceState.getInt("state");
		}
	}

	private void startProductRegisterActivity() {
		try {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			intent.putExtra("STATE", this.state);
			// The intent is started only when at least one activity resolves it; any exception is
			// logged and nothing is started.
			List<ResolveInfo> localList = getPackageManager().queryIntentActivities(intent, 0);
			if ((localList == null) || (localList.size() == 0)) {
				Log.d("NewAsusAccountActivity", "(localList == null) || (localList.size() == 0)");
			}
			if (localList.size() > 0) {
				Log.d("NewAsusAccountActivity", "localList.size() > 0");
				startActivityForResult(intent, 20002);
			}
		} catch (Exception e) {
			Log.e("NewAsusAccountActivity", "com.teltario.accounts.productregister", e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state", this.state);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("NewAsusAccountActivity", "NewAsusAccountActivity.onStart-->" + System.currentTimeMillis());
	}
}
