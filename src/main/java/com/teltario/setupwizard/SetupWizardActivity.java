/*
 * Entry activity of the setup flow, which decides at launch where the user goes. onCreate may add
 * an overlay on larger screens, starts a carrier wizard once per process for one carrier, and
 * marks the wizard active. It then branches: a non-system user leaves through exitAsGuestUser,
 * disabled mode goes to goToExit, and otherwise it may switch off touch gestures before calling
 * goToWelcome and finishing.
 */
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
   * Launch counter shared across instances in the process: set to 1 in the static block and to 2
   * after the first onCreate, so the carrier wizard starts only on the first launch.
   */
  private static int count;
  /**
   * Read once when the class loads; the value DISABLED sends every launch straight to goToExit.
   */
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
   * Asks FrameworkCompat whether the current user is a snap view user, and returns false when the
   * user manager or user info is unavailable or any exception is thrown.
   */
  private boolean isSnapViewUser()
  {
    try
    {
      UserManager userManager = UserManager.get(this);
      if (userManager != null)
      {
        Log.d("SetupWizardActivity", "mCoverUserManager is NULL");
        UserInfo userInfo = userManager.getUserInfo(UserHandle.myUserId());
        if (userInfo != null)
        {
          boolean isSnapView = FrameworkCompat.isSnapView(userInfo);
          Log.d("SetupWizardActivity", "user.isSnapView() is :" + String.valueOf(isSnapView));
          return isSnapView;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  private void applyTaiwanLocale()
  {
    // A private preference flag makes this run at most once; it is set before the locale change,
    // so a failed update is not retried.
    SharedPreferences prefs = getSharedPreferences("sp_countrycode_language_name", Context.MODE_PRIVATE);
    if (!prefs.getBoolean("sp_countrycode_language_value", false))
    {
      if (SetupUtils.isSku("WW"))
      {
        prefs.edit().putBoolean("sp_countrycode_language_value", true).commit();
        String countryCode = SystemProperties.get("ro.config.versatility", "countrycode");
        Locale locale = null;
        // The property defaults to the literal countrycode, which contains neither marker, so no
        // locale is applied when the property is unset.
        if ((countryCode.contains("TWN")) || (countryCode.contains("TW")))
        {
          locale = Locale.TAIWAN;
          Log.d("SetupWizardActivity", "current countrycode is: " + countryCode);
        }
        if (locale != null)
        {
          try
          {
            LocalePicker.updateLocale(locale);
          }
          catch (Exception e)
          {
            Log.e("SetupWizardActivity", "update local failed!" + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Turns off the double-tap and launch-app gesture properties, each only when the device reports
   * the matching system feature; each half has its own try so a failure in one does not skip the
   * other.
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
    catch (Exception e)
    {
      Log.e("SetupWizardActivity", String.valueOf(e.getMessage()));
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
    catch (Exception e)
    {
      Log.e("SetupWizardActivity", String.valueOf(e.getMessage()));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Screen layouts larger than normal get the overlay view, which SetupWizardExitActivity
    // removes in its onDestroy.
    if ((Configuration.SCREENLAYOUT_SIZE_MASK & getResources().getConfiguration().screenLayout) > Configuration.SCREENLAYOUT_SIZE_NORMAL)
    {
      Log.i("SetupWizardActivity", "openTurnScreen");
      SetupConstants.addOverlayView(getApplicationContext());
    }
    if ((1 == count) && (SystemProperties.get("ro.carrier").equals("KDDI")))
    {
      Intent intent = new Intent();
      intent.setClassName("com.kddi.android.easysettingwizard", "com.kddi.android.easysettingwizard.EasySettingWizardActivity");
      startActivity(intent);
    }
    count = 2;
    SetupConstants.setSetupWizardActive(true);
    // Any user other than the system user (id 0) leaves here, before the locale step or any
    // gesture change.
    if (ActivityManager.getCurrentUser() != 0)
    {
      exitAsGuestUser();
      return;
    }
    applyTaiwanLocale();
    // Disabled mode is checked after the locale step, so the locale can still change even when the
    // wizard is skipped.
    if (isDisabledMode)
    {
      goToExit();
      return;
    }
    if ((ActivityManager.getCurrentUser() == 0) && (!isSnapViewUser()))
      disableDoubleTapAndGesture();
    goToWelcome();
    // Finishing removes this entry activity once goToWelcome has been called, so back does not
    // return to it.
    finish();
  }
}
