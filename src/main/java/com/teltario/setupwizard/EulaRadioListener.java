/*
 * Stores the radio group's EULA choice as the eula_checkbox preference on the activity.
 */
package com.teltario.setupwizard;

import android.widget.RadioGroup;

class EulaRadioListener implements RadioGroup.OnCheckedChangeListener {

    final DataCollectionActivity activity;

    EulaRadioListener(DataCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the eula_accept button stores true; any other id, including -1 when the group is
        // cleared, stores false.
        switch (checkedId) {
        case R.id.eula_accept:
            activity.setPreference("eula_checkbox", true);
            break;
        default:
            activity.setPreference("eula_checkbox", false);
            break;
        }
    }
}
