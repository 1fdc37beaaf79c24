package com.teltario.setupwizard;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.setupwizard.utils.GoogleRelatedUtils;

/**
 * The Google step: hands on to Google's account setup where Google's setup wizard is installed
 * and goes on to the vendor account step when it returns; without it, goes on at once.
 */
public class GoogleSuwActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation Google's setup is already under way; its result still comes back here.
        if (savedInstanceState != null) {
            return;
        }
        if (GoogleRelatedUtils.isGoogleSetupWizardExist(this)) {
            GoogleRelatedUtils.launchGoogleAccountSetup(this, null);
        } else {
            goToNewAsusAccount();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoogleRelatedUtils.AccountSetupConstants.REQUEST_CODE) {
            goToNewAsusAccount();
            finish();
        }
    }
}
