package com.teltario.setupwizard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.android.internal.app.LocalePicker;
import com.teltario.setupwizard.compat.FrameworkCompat;
import com.teltario.setupwizard.util.SetupConstants;
import com.teltario.setupwizard.util.SetupUtils;

import java.util.Locale;

public class SetupWizardActivity extends BaseActivity
{
  private static final boolean DEBUG = SetupConstants.DEBUG;
  /**
   * Static, so it survives activity recreation within the process: 1 only on the first onCreate.
   */
  private static int count;
  private static final boolean isDisabledMode = "DISABLED".equals(SystemProperties.get("ro.asussetupwizard.mode"));
  public static boolean systemUiLocked;
  public static int pendingStep;
  public static boolean sStatusBarHidden;
  public static int sStatusBarMode;
  boolean finishRequested = false;

  static
  {
    pendingStep = 0;
    sStatusBarMode = 0;
    systemUiLocked = false;
    sStatusBarHidden = true;
    count = 1;
  }

  /**
   * Returns false on any exception or when user info is unavailable.
   */
  private boolean isSnapViewUser()
  {
    try
    {
      UserManager localUserManager = UserManager.get(this);
      if (localUserManager != null)
      {
        Log.d("SetupWizardActivity", "mCoverUserManager is NULL");
        UserInfo localUserInfo = localUserManager.getUserInfo(UserHandle.myUserId());
        if (localUserInfo != null)
        {
          boolean isSnapView = FrameworkCompat.isSnapView(localUserInfo);
          Log.d("SetupWizardActivity", "user.isSnapView() is :" + String.valueOf(isSnapView));
          return isSnapView;
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return false;
  }

  /**
   * Runs once per install: the flag is committed before the country check. A missing Taiwan code
   * or a failed locale update is therefore never retried. Only WW SKU devices are affected.
   */
  private void applyTaiwanLocale()
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("sp_countrycode_language_name", Context.MODE_PRIVATE);
    if (!localSharedPreferences.getBoolean("sp_countrycode_language_value", false))
    {
      if (SetupUtils.isSku("WW"))
      {
        localSharedPreferences.edit().putBoolean("sp_countrycode_language_value", true).commit();
        String countryCode = SystemProperties.get("ro.config.versatility", "countrycode");
        Locale localLocale = null;
        if ((countryCode.contains("TWN")) || (countryCode.contains("TW")))
        {
          localLocale = Locale.TAIWAN;
          Log.d("SetupWizardActivity", "current countrycode is: " + countryCode);
        }
        if (localLocale != null)
        {
          try
          {
            LocalePicker.updateLocale(localLocale);
          }
          catch (Exception localException)
          {
            Log.e("SetupWizardActivity", "update local failed!" + localException.getMessage());
          }
        }
      }
    }
  }

  /**
   * Each feature has its own try, so a failure setting double tap does not skip the gesture
   * property.
   */
  private void disableDoubleTapAndGesture()
  {
    try
    {
      if (getPackageManager().hasSystemFeature("asus.hardware.touchgesture.double_tap"))
      {
        SystemProperties.set("persist.asus.dclick", Integer.toString(0));
        Log.d("SetupWizardActivity", "Set persist.asus.dclick to 0! ");
      }
      else
      {
        Log.d("SetupWizardActivity", "the hardware feature <asus.hardware.touchgesture.double_tap> is not exist!");
      }
    }
    catch (Exception localException)
    {
      Log.e("SetupWizardActivity", String.valueOf(localException.getMessage()));
    }
    try
    {
      if (getPackageManager().hasSystemFeature("asus.hardware.touchgesture.launch_app"))
      {
        SystemProperties.set("persist.asus.gesture.type", "0000000");
        Log.d("SetupWizardActivity", "Set persist.asus.gesture.type to 0000000 ");
      }
      else
      {
        Log.d("SetupWizardActivity", "the hardware feature <asus.hardware.touchgesture.launch_app> is not exist!");
      }
    }
    catch (Exception localException)
    {
      Log.e("SetupWizardActivity", String.valueOf(localException.getMessage()));
    }
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Screen size bucket above normal (large or xlarge) gets the overlay view.
    if ((Configuration.SCREENLAYOUT_SIZE_MASK & getResources().getConfiguration().screenLayout) > Configuration.SCREENLAYOUT_SIZE_NORMAL)
    {
      Log.i("SetupWizardActivity", "openTurnScreen");
      SetupConstants.addOverlayView(getApplicationContext());
    }
    // count is 1 only on the first onCreate in this process, so the external wizard starts at most
    // once per process.
    if ((1 == count) && (SystemProperties.get("ro.carrier").equals("KDDI")))
    {
      Intent localIntent = new Intent();
      localIntent.setClassName("com.kddi.android.easysettingwizard", "com.kddi.android.easysettingwizard.EasySettingWizardActivity");
      startActivity(localIntent);
    }
    count = 2;
    SetupConstants.setSetupWizardActive(true);
    // Non-owner users leave through the guest exit path, without locale or gesture changes.
    if (ActivityManager.getCurrentUser() != 0)
    {
      exitAsGuestUser();
      return;
    }
    applyTaiwanLocale();
    // Disabled mode skips welcome and goes straight to the exit flow.
    if (isDisabledMode)
    {
      goToExit();
      return;
    }
    if ((ActivityManager.getCurrentUser() == 0) && (!isSnapViewUser()))
      disableDoubleTapAndGesture();
    goToWelcome();
    finish();
  }
}
