/*
 * Hosts the restore flow and keeps it full screen. On a fresh start it shows RestoreSelectFragment
 * with the bundle from the launch intent's RESTORE_DATA extra. While the activity is visible it
 * hides the navigation bar and disables status bar features. A receiver takes state broadcasts
 * from RestoreService, stores the final state (and the token on "outOfTime") in the restore
 * preference file, and finishes the activity. The preference helpers at the end write to the same
 * file that BackupRestoreHelper reads.
 */
package com.teltario.setupwizard.restore;

import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_DATA;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_PREFERENCE;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_STATE;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_TOKEN;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_VALUE_FAIL;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_VALUE_FINISH;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_VALUE_PREPARED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.setupwizard.R;

public class RestoreActivity extends Activity {
    private static final String TAG = "RestoreActivity";
    private StatusBarManager mStatusBarManager;
    /**
     * Becomes true whenever the activity is recreated from saved state. The FragmentManager then
     * restores the current fragment, so onCreate does not add a second RestoreSelectFragment.
     */
    private boolean isActivityTranslate = false;
    /**
     * Never changed in this class. initUI therefore always sizes the top spacer instead of hiding
     * it.
     */
    private boolean mIsTranslucent = true;
    private TextView mTopView;
    /**
     * Kept so that onResume can remove the previous listener before it adds a new one.
     */
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_activity);
        
        // With FLAG_TRANSLUCENT_STATUS the content draws under the status bar. The top view sized
        // in initUI reserves that strip.
        setTranslucentStatus(true);

        // The masked screenLayout gives the size class. SMALL and NORMAL lock the activity to
        // portrait, while LARGE and XLARGE leave orientation to the system and user settings.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // if the device is smaller than or the same as SCREENLAYOUT_SIZE_NORMAL,
            // don't allow the rotation by auto-rotation setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        initUI();

        if (savedInstanceState != null) {
            isActivityTranslate = savedInstanceState.getBoolean("isActivityTranslate");
        }

        // Only a first creation adds the select fragment. Its arguments come from the launch
        // intent and may be null if that extra is missing.
        if (!isActivityTranslate) {
            Bundle data = getIntent().getBundleExtra(RESTORE_DATA);
            switchToSelect(data);
        }
        // Only senders holding android.permission.BACKUP can reach this receiver. It stays
        // registered until onDestroy.
        registerReceiver(receiver, new IntentFilter("com.teltario.setupwizard.restore"),
                "android.permission.BACKUP", null);

    }

    private void initUI() {
        findViewById(R.id.restore_layout_root).setSystemUiVisibility(View.STATUS_BAR_DISABLE_BACK);

        mTopView = findViewById(R.id.restore_top_view);
        // The spacer height is the status bar height plus the action bar height, for example 63 px
        // + 147 px = 210 px.
        if (mIsTranslucent)
            mTopView.setHeight(getStatusBarHeight() + getActionBarHeight());
        else
            mTopView.setVisibility(View.GONE);

    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework dimension by name. If it is absent, the id is 0 and the height
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Use StatusBarManager to disable the given status bar features.
     * @param what see StatusBarManager's disable option.
     */
    public void adjustStatusBarLocked(int what) {
        // The manager is fetched on first use and reused for every later call.
        if (mStatusBarManager == null) {
            mStatusBarManager = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        }
        mStatusBarManager.disable(what);
        Log.i(TAG, "adjustStatusBarLocked : "+ what);
    }

    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets only this flag and AND with its complement clears only it, so other window
            // flags are kept. setAttributes is what applies the change.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorView = getWindow().getDecorView();
        // Reapplies hidden navigation on every focus change, because the system clears
        // HIDE_NAVIGATION when the user brings the bar back.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Disable the status bar features while restoring; onStop turns them back on.
        adjustStatusBarLocked(62849024);
        // Reapply the system UI flags before every draw; one listener, replaced on each resume.
        decorView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        decorView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Force SysUI to do what we wanted.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);

                // Proceed with drawing.
                return true;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Turn on the system UI when the activity is stopped.
        adjustStatusBarLocked(StatusBarManager.DISABLE_NONE);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state comes from the RESTORE_STATE extra that RestoreService.setState puts on
            // each broadcast.
            String state = intent.getStringExtra(RESTORE_STATE);

            // "prepared" needs no action here. Other states such as "retry" or "newDevice" match
            // no branch and are ignored.
            if (RESTORE_VALUE_PREPARED.equals(state)) {

            } else if ("outOfTime".equals(state)) {
                // Stores the state and the token that was being used, so that hasAttemptedRestore
                // and later code can see the timeout after this activity closes.
                setStrPreference(RESTORE_STATE, "outOfTime");
                long token = intent.getLongExtra(RESTORE_TOKEN, 0);
                setLongPreference(RESTORE_TOKEN, token);
                finish();
                Log.i(TAG, "Restoring out of time,and token = " + token);
            }

            // Both "finish" and "failed" report RESULT_OK, so callers learn the real outcome only
            // from the stored RESTORE_STATE. finish() only schedules destruction, so the write
            // below still runs.
            if (RESTORE_VALUE_FINISH.equals(state) || RESTORE_VALUE_FAIL.equals(state)) {
                RestoreActivity.this.setResult(RESULT_OK);
                finish();
                setStrPreference(RESTORE_STATE, state);
            }
        }
    };

    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // Needs the theme's actionBarSize to resolve to a dimension resource, because the size is
        // read through tv.resourceId.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mIsTranslucent && mTopView != null) {
            // Recomputed after a configuration change, since either height can differ between
            // configurations.
            mTopView.setHeight(getStatusBarHeight() + getActionBarHeight());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a marker that state was saved. onCreate reads it back to skip adding the select
        // fragment.
        outState.putBoolean("isActivityTranslate", true);
    }

    private void switchToSelect(Bundle data) {
        Fragment newFragment = new RestoreSelectFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Pops the top back stack entry, if there is one. The pop runs asynchronously, ahead of
        // the replace committed below.
        fm.popBackStack();
        newFragment.setArguments(data);
        ft.replace(R.id.restore_fragment_container, newFragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved. It
        // may then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    protected void createDialog() {

        // Both buttons do the same thing: finish the activity and cancel the dialog.
        AlertDialog dialog =
                new AlertDialog.Builder(this).setTitle("wifi设置异常").setMessage("请检查一下你的网络环境！")
                        .setNegativeButton("去设置网络", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RestoreActivity.this.finish();
                                dialog.cancel();
                            }
                        }).setPositiveButton("跳过设置", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RestoreActivity.this.finish();
                                dialog.cancel();
                            }
                        }).create();
        // Touches outside the dialog are ignored, so only the buttons or Back close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    protected void clearPreference() {

        SharedPreferences preference = getSharedPreferences(RESTORE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Removes every key in the restore preference file, including the state and token. commit
        // writes synchronously.
        editor.clear();
        editor.commit();
    }

    protected void setLongPreference(String key, long value) {

        SharedPreferences preference = getSharedPreferences(RESTORE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(key, value);
        // commit is synchronous, so the value is on disk before a following finish() takes effect.
        editor.commit();
    }

    protected void setStrPreference(String key, String value) {

        SharedPreferences preference = getSharedPreferences(RESTORE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
