package com.teltario.setupwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.setupwizard.unbundle.Reflection;

/**
 * Mobile data step of the activity flow: row 0 turns mobile data on, row 1 off. The same logic as
 * DataConnectionFragment, for the page started by DATACONNECTION.
 */
public class DataConnectionActivity extends BaseActivity implements View.OnClickListener {
    private static final String MOBILE_DATA_ENABLED_PREF = "MobileDataEnabled";

    private ListView listView;
    private SharedPreferences preferences;
    private ContentObserver dataConnectionObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DataConnectionActivity", "display DataConnectionActivity");
        setContentView(R.layout.data_connection);
        TextView headerText = findViewById(R.id.header_text);
        headerText.setHeight(getStatusBarHeight() + getActionBarHeight());
        findViewById(R.id.left_image).setOnClickListener(this);
        findViewById(R.id.right_image).setOnClickListener(this);

        listView = findViewById(R.id.connection_list);
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.data_connection_entries)));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new DataConnectionItemClickListener(this));

        preferences = getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActionBar().setTitle(R.string.mobile_data_title);
        // Registered before the state is read, so later changes to the setting refresh the row.
        dataConnectionObserver = new DataConnectionObserver(this, new Handler());
        getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.MOBILE_DATA), true, dataConnectionObserver);
        updateDataConnectionState(isDataConnectionEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(dataConnectionObserver);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.right_image) {
            goToWifiSetting();
        } else {
            finish();
        }
    }

    void updateDataConnectionState(boolean enabled) {
        listView.setItemChecked(enabled ? 0 : 1, true);
    }

    /**
     * With the phone service the choice applies at once and a stored choice is dropped; without it
     * the choice is kept for SetupWizardExitActivity to apply.
     */
    void setDataConnection(boolean enabled) {
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        if (b != null) {
            Reflection.setDataEnabled(b, enabled);
            if (preferences.contains(MOBILE_DATA_ENABLED_PREF)) {
                preferences.edit().remove(MOBILE_DATA_ENABLED_PREF).commit();
            }
        } else {
            preferences.edit().putBoolean(MOBILE_DATA_ENABLED_PREF, enabled).commit();
        }
    }

    /**
     * A stored choice wins over the service; with neither, data counts as enabled.
     */
    boolean isDataConnectionEnabled() {
        if (preferences.contains(MOBILE_DATA_ENABLED_PREF)) {
            return preferences.getBoolean(MOBILE_DATA_ENABLED_PREF, true);
        }
        IBinder b = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        return b == null || Reflection.getDataEnabled(b);
    }
}
