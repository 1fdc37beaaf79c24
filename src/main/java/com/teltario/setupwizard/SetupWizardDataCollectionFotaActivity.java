/*
 * Runs a one-time data-collection step. On creation it either skips itself or shows a
 * DataCollectionDialogFragment while the status bar is locked. Skipping goes through
 * finishFotaActivity, which unlocks the status bar, disables this activity component and sends the
 * user to the home screen. onDestroy unlocks the status bar again, so the lock set in onCreate is
 * released however the activity ends.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.teltario.setupwizard.utils.CheckDeviceProperty;
import com.teltario.setupwizard.utils.Constants;

public class SetupWizardDataCollectionFotaActivity extends Activity {

    private static final String TAG = "SetupWizardDataCollectionFotaActivity";
    private static final boolean PRIVATE_DEBUG = false;

    /**
     * Read once when the class loads, so a later change to the property has no effect until the
     * process restarts.
     */
    private static final boolean DISABLED_MODE  = "DISABLED".equals(SystemProperties.get("ro.asussetupwizard.mode"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DISABLED_MODE){
            finishFotaActivity();
        }else{
             // Non-system users are skipped only if they already visited the EULA page, and the
             // system user only if the analytics setting exists; every other case falls through to
             // the dialog.
             if(ActivityManager.getCurrentUser() != UserHandle.USER_SYSTEM){
                 // If Guest user has seen EULA page, disable SetupWizard.
                 SharedPreferences prefs = getSharedPreferences("setupwizard_shared_preferences",
                         Context.MODE_PRIVATE);
                 if (prefs.getBoolean("eula_user_visited", false)){
                     Log.d(TAG, "Guest user has seen EULA page !");
                     finishFotaActivity();
                     return;
                 } 
             }else if (CheckDeviceProperty.isAsusAnalyticsSettingExist(this)){
                 // If AsusAnalytics setting has exist, disable SetupWizard.
                 Log.d(TAG, "AsusAnalytics setting exist !");
                 finishFotaActivity();
                 return;
             }

            // Show DataCollection Dialog.
            if(null == getFragmentManager().findFragmentByTag("DataCollectionDialogFragment")){
                new DataCollectionDialogFragment().show(getFragmentManager(), "DataCollectionDialogFragment");
            }
            
            Constants.adjustStatusBarLocked(this,  StatusBarManager.DISABLE_MASK);
            Log.i(TAG, "StatusBarManager.DISABLE_MASK");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Constants.adjustStatusBarLocked(this, StatusBarManager.DISABLE_NONE);
        Log.i(TAG, "StatusBarManager.DISABLE_NONE");
    }

    // Disables this activity component, then returns to the home screen.
    public void finishFotaActivity(){
        Constants.adjustStatusBarLocked(this, StatusBarManager.DISABLE_NONE);
        Log.i(TAG, "StatusBarManager.DISABLE_NONE");
        
        ComponentName name = new ComponentName(getPackageName(),
                "com.teltario.setupwizard.SetupWizardDataCollectionFotaActivity");
        // DONT_KILL_APP keeps the running process alive; once disabled, the component stays
        // unlaunchable until something enables it again.
        getPackageManager().setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        startLauncher();
        finish();
    }
    
    private void startLauncher() {
        // Any failure to start the home activity is swallowed, so finish in finishFotaActivity
        // still runs.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Exception e) {}
    }
}
