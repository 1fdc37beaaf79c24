package com.teltario.setupwizard;

import android.util.Log;
import android.widget.CompoundButton;

class PrivacyPolicyCheckListener implements CompoundButton.OnCheckedChangeListener {

    final DataCollectionActivity activity;

    PrivacyPolicyCheckListener(DataCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v("DataCollectionFragment", "OnCheckedChangeListener, check box is checked? "
                + isChecked);

        // Writes the state on every toggle, so unchecking stores false. It logs under the
        // DataCollectionFragment tag.
        activity.setPreference("eula_user_accept_privacy_policy", isChecked);
    }
}
