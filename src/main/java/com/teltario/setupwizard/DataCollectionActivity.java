package com.teltario.setupwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The data-collection page of the activity flow: the yes/no choice is kept as "eula_checkbox",
 * the privacy policy box as "eula_user_accept_privacy_policy"; next goes to COMPLETE.
 */
public class DataCollectionActivity extends BaseActivity {

    void setPreference(String key, boolean value) {
        getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_collection_activity);
        ((TextView) findViewById(R.id.header_text)).setHeight(getStatusBarHeight() + getActionBarHeight());
        SharedPreferences sp = getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
        RadioGroup eula = findViewById(R.id.eula_group);
        // Shows the stored choice (terms may have set it; none counts as yes) before listening.
        eula.check(sp.getBoolean("eula_checkbox", true) ? R.id.eula_accept : R.id.eula_decline);
        eula.setOnCheckedChangeListener(new EulaRadioListener(this));
        ((CheckBox) findViewById(R.id.privacy_policy_check))
                .setOnCheckedChangeListener(new PrivacyPolicyCheckListener(this));
        findViewById(R.id.privacy_policy_link).setOnClickListener(new OpenHtmlViewerListener(this));
        findViewById(R.id.left_image).setOnClickListener(new FinishOnClickListener(this));
        findViewById(R.id.right_image).setOnClickListener(new CompleteOnClickListener(this));
    }
}
