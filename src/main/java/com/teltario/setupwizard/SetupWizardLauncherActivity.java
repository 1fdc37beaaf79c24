/*
 * Hosts a multi-step setup wizard. FragmentSwitcher holds the ordered list of pages and shows the
 * current one, BottomMenuView shows one page indicator per page, and mCurFragTag names the page on
 * screen. A fresh start prunes unwanted pages from both lists in setupFragment, while a restart
 * rebuilds the switcher and the current tag from the saved Bundle. The Next and Prev buttons move
 * mCurFragTag through the switcher's order and keep the indicators in step, and Next on the last
 * page finishes the activity. Pages can also remove themselves through the DynamicPruneFragments
 * methods.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.setupwizard.utils.CheckDeviceProperty;
import com.teltario.setupwizard.utils.Constants;

public class SetupWizardLauncherActivity extends Activity implements
        DynamicPruneFragments {
    private static final String TAG = "SetupWizardLauncherActivity";
    private static final String KEY_CURRENT_FRAGMENT = "KEY_CURRENT_FRAGMENT";
    private static final boolean PRIVATE_DEBUG = false;
    private static final boolean DEBUG = Constants.DEBUG;

    /**
     * Static, so they outlive a recreated activity in the same process; onCreate reads them to
     * reopen a sub-step: account value 1 adds an account, 2 restores account sync, and date-time
     * value 1 opens time zone setup.
     */
    public static int sSwitchAccountFrag = 0;
    public static int sSwitchDateTimeFrag = 0;

    private TextView mTopView;
    private ImageView mButtonPrev;
    private ImageView mButtonNext;
    private ImageView mButtonEmerCall = null;
    private FragmentSwitcher mFragmentSwitcher;
    private BottomMenuView mBottomMenu;
    private FrameLayout mFrameLayout;
    private Bundle mAccountState;

    /**
     * Starts at the first page and is overwritten from the saved state on restore.
     */
    private String mCurFragTag = "WelcomeFragment";

    private boolean mIsTranslucent = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupwizard_launcher_activity);
        
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // For example, a normal-size phone screen is locked to portrait, while large and xlarge
        // screens leave the orientation to the system.
        if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        setTranslucentStatus(mIsTranslucent);

        initUi();
        if (savedInstanceState != null) {
            mAccountState = savedInstanceState.getParcelable("accountStateKey");
            mCurFragTag = savedInstanceState.getString(KEY_CURRENT_FRAGMENT);
            mFragmentSwitcher = FragmentSwitcher.restoreInstance(this, savedInstanceState);
            // initUi builds a fresh bottom menu, so indicators beyond the restored list's size are
            // dropped to match the already pruned page list.
            mBottomMenu.removeUnnecessaryPageIndicator(mFragmentSwitcher.getListSize());
            // The welcome page keeps the layout's own backgrounds; any other page gets the solid
            // colors the Next handler would have applied.
            if (!mCurFragTag.equals("WelcomeFragment")) {
                mBottomMenu.setBackgroundColor(getResources().getColor(
                        R.color.bottommenu_background_color));
                mFrameLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
            }
        } else {
            mFragmentSwitcher = FragmentSwitcher.newInstance(this);
            setupFragment();
        }

        // First run is a fresh start; a restored activity is not (nothing else sets the flags).
        mFragmentSwitcher.setFirstRun(savedInstanceState == null);
        if (!mCurFragTag.equals("DummyFragment")) {
            mFragmentSwitcher.setCurFrag(mCurFragTag);
        }

        if (mCurFragTag.equals("SetupAccountsFragment")) {
            // Values other than 1 and 2 reopen nothing, and value 2 also needs account state
            // restored from the bundle.
            switch (sSwitchAccountFrag) {
                case 1:
                    mFragmentSwitcher.onAddAccount();
                    break;

                case 2:
                    if (mAccountState != null) {
                        mFragmentSwitcher.onSetAccountSync(mAccountState);
                    }
                    break;
            }
        }

        switchToZonePickerFrag();

        // Puts the indicator on the current page's index, which after a restore may be past the
        // first page.
        mBottomMenu.initFrag(mFragmentSwitcher.getIndexOf(mCurFragTag));
    }

    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears only the translucent-status bit, leaving the other window flags as they
        // are.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initEmergencyCallBtn() {
        mButtonEmerCall = findViewById(R.id.button_emer_call);
        mButtonEmerCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent dialIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                    dialIntent.setFlags(276824064);
                    startActivity(dialIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Can't find the emergency dialer: "
                            + "com.android.phone.EmergencyDialer.DIAL");
                }
            }
        });

    }

    private void initUi() {
        mTopView = findViewById(R.id.top_view);
        mButtonPrev = findViewById(R.id.button_prev);
        mButtonNext = findViewById(R.id.button_next);
        mBottomMenu = findViewById(R.id.bottom_menu_container);
        mFrameLayout = findViewById(R.id.fragment_container);

        mBottomMenu.init();
        initEmergencyCallBtn();

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The date and time chosen on that page are applied before leaving it, and only
                // when moving forward.
                if (mCurFragTag.equals("DateTimeFragment")) {
                    mFragmentSwitcher.setTimeAndDate();
                }

                if (!mFragmentSwitcher.isLastFragment(mCurFragTag)) {
                    // The switcher picks the next tag, and that same tag drives both the shown
                    // page and the indicator index so the two stay aligned.
                    mCurFragTag = mFragmentSwitcher.getNextFragment(mCurFragTag);
                    mFragmentSwitcher.setCurFrag(mCurFragTag);
                    mBottomMenu.nextFrag(mFragmentSwitcher.getIndexOf(mCurFragTag));
                    mBottomMenu.setBackgroundColor(getResources().getColor(
                            R.color.bottommenu_background_color));
                    mFrameLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
                    if (DEBUG) {
                        Log.d(TAG, "current fragment: " + mCurFragTag);
                    }
                } else if (mFragmentSwitcher.isLastFragment(mCurFragTag)) {
                    
                    finishSetupWizard();
                }
            }
        });
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCurFragTag = mFragmentSwitcher.getPreviousFragment(mCurFragTag);
                // Going back to the welcome page clears both backgrounds; on other pages only the
                // bottom menu color is reset, because the container already got its color on the
                // way forward.
                if (mCurFragTag.equals("WelcomeFragment")) {
                    mBottomMenu.setBackground(null);
                    mFrameLayout.setBackground(null);
                } else {
                    mBottomMenu.setBackgroundColor(getResources().getColor(
                            R.color.bottommenu_background_color));
                }
                mFragmentSwitcher.setCurFrag(mCurFragTag);
                mBottomMenu.prevFrag(mFragmentSwitcher.getIndexOf(mCurFragTag));

                if (DEBUG) {
                    Log.d(TAG, "current fragment : " + mCurFragTag);
                }
            }
        });

        if (mIsTranslucent) {
            // Reserves space under the translucent status bar; for example, a 63 px status bar
            // plus a 147 px action bar gives a 210 px top view.
            mTopView.setHeight(getStatusBarHeight() + getActionBarHeight());
            float density = getResources().getDisplayMetrics().density;
            Log.i(TAG, "statusbar height " + getStatusBarHeight());
            Log.i(TAG, "actionbar height " + getActionBarHeight());
            Log.i(TAG, "topview height " + (getStatusBarHeight() + getActionBarHeight()));
        } else {
            mTopView.setVisibility(View.GONE);
        }
    }

    private int getStatusBarHeight() {
        int height = 0;
        final int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, so the height then stays 0.
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }

        return height;
    }

    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.resourceId receives the dimension resource behind
        // actionBarSize, which is then read in pixels.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputed because the status bar and action bar heights can differ between
        // orientations.
        if (mIsTranslucent) {
            mTopView.setHeight(getStatusBarHeight() + getActionBarHeight());
        }
    }
    
    @Override
    public Resources getResources() {
        // Every call, including the color and dimension lookups in this class, replaces the
        // resources' configuration with a default-initialized Configuration before returning them.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res; 
    } 

    private void switchToZonePickerFrag() {
        // Both conditions must hold: the current page is the date-time page and the static flag is
        // 1.
        if (mCurFragTag.equals("DateTimeFragment") && sSwitchDateTimeFrag == 1) {
            mFragmentSwitcher.onTimeZoneSetup();
        }
    }

    private void setupFragment() {
        // When the keyboard is absent, only the IME page that matches the interface in use is
        // removed.
        if (!CheckDeviceProperty.isAsusKeyBoardAvailable(this)) {
            if (!CheckDeviceProperty.isNewIMEInterface(this)) {
                removePageIndicator("InputMethodFragment");
                removeFragment("InputMethodFragment");
            } else {
                removePageIndicator("NewInputMethodFragment");
                removeFragment("NewInputMethodFragment");
            }
        }

        // The data connection page is dropped when mobile network is unsupported or the device is
        // Wi-Fi only.
        if (!(CheckDeviceProperty.isMobileNetworkSupported(this))
                || CheckDeviceProperty.isWifiOnly()) {
            removePageIndicator("DataConnectionFragment");
            removeFragment("DataConnectionFragment");
        }

        // The remaining pages are removed on every fresh start; a tag that is not in the list only
        // skips the indicator step.
        removePageIndicator("GoogleServicesFragment");
        removeFragment("GoogleServicesFragment");

        removePageIndicator("AsusAccountFragment");
        removeFragment("AsusAccountFragment");

        removePageIndicator("GoogleDriveFragment");
        removeFragment("GoogleDriveFragment");

        removePageIndicator("DataCollectionFragment");
        removeFragment("DataCollectionFragment");

        removePageIndicator("CompleteFragment");
        removeFragment("CompleteFragment");

        removePageIndicator("DataTransferFragment");
        removeFragment("DataTransferFragment");

        removePageIndicator("RestoreLoadingFragment");
        removeFragment("RestoreLoadingFragment");

        //Remove Rakuten account fragment.
        removePageIndicator("RakutenFragment");
        removeFragment("RakutenFragment");

        removePageIndicator("NewAsusAccountFragment");
        removeFragment("NewAsusAccountFragment");

        removePageIndicator("GoogleWrapperFragment");
        removeFragment("GoogleWrapperFragment");
        
        removePageIndicator("AntiTheftFragment");
        removeFragment("AntiTheftFragment");

        removePageIndicator("PhoneProtectFragment");
        removeFragment("PhoneProtectFragment");
        
        removePageIndicator("PhoneProtectCompleteFragment");
        removeFragment("PhoneProtectCompleteFragment");
    }

    private void removeFragment(final String tag) {
        mFragmentSwitcher.removeFragment(tag);
    }

    /**
     * Must run before removeFragment, because the index comes from the switcher's list and the tag
     * is no longer found once it has been removed.
     */
    private void removePageIndicator(final String tag) {
        // Tags that are not in the list (getIndexOf gives -1) have no indicator to remove.
        if (isFragmentExist(tag)) mBottomMenu.removePageIndicator(mFragmentSwitcher.getIndexOf(tag));
    }

    public void finishSetupWizard() {
        finish();
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved every time, so a restore in onCreate always finds a current tag.
        outState.putString(KEY_CURRENT_FRAGMENT, mCurFragTag);

        // Account state is taken from the switcher rather than from this activity's own
        // mAccountState field.
        if (mFragmentSwitcher.mAccountState != null) {
            outState.putParcelable("accountStateKey", mFragmentSwitcher.mAccountState);
        }
        mFragmentSwitcher.onSaveInstanceState(outState);
    }

    @Override
    public void removeSpecifyFragmentAndGoToNextOne(String tag) {
        // Next moves off the page while its tag is still in the list, so the following page is
        // found from its position; only then are the page and its indicator removed.
        mButtonNext.callOnClick();
        removeSpecifyFragment(tag);
    }

    @Override
    public void removeSpecifyFragment(String tag) {
        removePageIndicator(tag);
        removeFragment(tag);
    }

    @Override
    public boolean isFragmentExist(String tag) {
        // Delegates to the switcher, so removePageIndicator and callers outside this class share
        // one membership check.
        return mFragmentSwitcher.isSpecifyFragmentExist(tag);
    }

}
