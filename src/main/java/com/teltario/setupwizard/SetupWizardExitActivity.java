/*
 * Final step that closes the setup flow and returns to the home screen; onCreate picks the guest
 * path or the full finish from the guest_user extra. Both paths set gesture and end-user dialog
 * system properties, mark setup as run, disable this package's SetupWizardActivity so it will not
 * start again, then launch home and finish the task. The full path also restores mobile data,
 * lifts status bar restrictions, disables the other setup wizard's components, applies language
 * customization and writes the provisioning settings. onDestroy clears the status bar flags and
 * the overlay view.
 */
package com.teltario.setupwizard;

import android.app.ActivityManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.teltario.setupwizard.compat.FrameworkCompat;
import com.teltario.setupwizard.util.MobileDataUtil;
import com.teltario.setupwizard.util.SetupConstants;
import com.teltario.setupwizard.util.SetupUtils;

import java.util.Locale;

public class SetupWizardExitActivity extends BaseActivity
{
  /**
   * Same check as in SetupWizardActivity: true for a snap view user, false when the lookups fail
   * or throw.
   */
  private boolean isSnapViewUser()
  {
    try
    {
      UserManager userManager = UserManager.get(this);
      if (userManager != null)
      {
        Log.d("SetupWizardExit", "mCoverUserManager is NULL");
        UserInfo userInfo = userManager.getUserInfo(UserHandle.myUserId());
        if (userInfo != null)
        {
          boolean isSnapView = FrameworkCompat.isSnapView(userInfo);
          Log.d("SetupWizardExit", "user.isSnapView() is :" + String.valueOf(isSnapView));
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

  /**
   * Shorter finish for a guest: it skips the mobile data, status bar, language and
   * device_provisioned writes of finishSetupWizard.
   */
  private void finishForGuestUser()
  {
    // Stays false unless the device has the snap view feature, so the user lookup below runs only
    // on such devices.
    boolean isSnapViewUser = false;
    Log.d("SetupWizardExit", "finishSetupWizardForGuestUser");
    // Gesture properties are written only for the system user who is not a snap view user.
    if ((ActivityManager.getCurrentUser() == 0) && (!isSnapViewUser()))
    {
      if (shouldEnableGestures())
        enableGestures();
      else
        disableGestures();
    }
    // End-user dialog flag: 0 on CN SKUs, otherwise it follows the EULA checkbox saved by
    // TermsAndConditionsActivity, defaulting to 1 when nothing was saved.
    if (SetupUtils.isSku("CN"))
    {
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(0));
      Log.i("SetupWizardExit", "SKU=CN,persist.asus.enduser.dialog default value=0");
    }
    else if (getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE).getBoolean("eula_checkbox", true))
    {
      Log.i("SetupWizardExit", "set persist.asus.enduser.dialog = 1");
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(1));
    }
    else
    {
      Log.i("SetupWizardExit", "set persist.asus.enduser.dialog = 0");
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(0));
    }
    PackageManager pm = getPackageManager();
    Settings.System.putInt(getContentResolver(), "setup_wizard_has_run", 1);
    // user_setup_complete is written here only when getPackageInfo throws because the other setup
    // wizard package is absent.
    try
    {
      pm.getPackageInfo("com.google.android.setupwizard", PackageManager.GET_ACTIVITIES);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);
    }
    if (getPackageManager().hasSystemFeature("asus.software.snapview"))
      isSnapViewUser = isSnapViewUser();
    // A snap view user gets user_setup_complete regardless, and the other wizard's activity and
    // receiver are disabled; an IllegalArgumentException from a missing package is logged and
    // ignored.
    if (isSnapViewUser)
    {
      Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);
      try
      {
        pm.setComponentEnabledSetting(new ComponentName("com.google.android.setupwizard", "com.google.android.setupwizard.SetupWizardActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(new ComponentName("com.google.android.setupwizard", "com.google.android.setupwizard.MobileConnectivityChangeReceiver"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
      }
      catch (IllegalArgumentException e)
      {
        Log.w("SetupWizardExit", "Google Mobile Services has not installed on this device");
      }
    }
    // DONT_KILL_APP keeps this process running while its launcher activity is disabled, so
    // goToHome and finishAffinity below still execute.
    pm.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.teltario.setupwizard.SetupWizardActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    goToHome();
    finishAffinity();
  }

  private void goToHome()
  {
    Intent intent = new Intent("android.intent.action.MAIN", null);
    intent.addCategory("android.intent.category.HOME");
    intent.addFlags(270532608);
    startActivity(intent);
  }

  /**
   * Writes the enabled values for both gesture properties, each behind its own feature check and
   * try block.
   */
  private void enableGestures()
  {
    try
    {
      if (getPackageManager().hasSystemFeature("asus.hardware.touchgesture.double_tap"))
      {
        SystemProperties.set("persist.asus.dclick", Integer.toString(1));
        Log.d("SetupWizardExit", "Set persist.asus.dclick to 1! ");
      }
      else
      {
        Log.d("SetupWizardExit", "the hardware feature <asus.hardware.touchgesture.double_tap> is not exist!");
      }
    }
    catch (Exception e)
    {
      Log.e("SetupWizardExit", String.valueOf(e.getMessage()));
    }
    try
    {
      if (getPackageManager().hasSystemFeature("asus.hardware.touchgesture.launch_app"))
      {
        SystemProperties.set("persist.asus.gesture.type", Integer.toString(1111111));
        Log.d("SetupWizardExit", "Set persist.asus.gesture.type to 1111111 ");
      }
      else
      {
        Log.d("SetupWizardExit", "the hardware feature <asus.hardware.touchgesture.launch_app> is not exist!");
      }
    }
    catch (Exception e)
    {
      Log.e("SetupWizardExit", String.valueOf(e.getMessage()));
    }
  }

  /**
   * Unlike enableGestures, writes both properties without checking any hardware feature.
   */
  private void disableGestures()
  {
    SystemProperties.set("persist.asus.dclick", Integer.toString(0));
    Log.d("SetupWizardExit", "Set persist.asus.dclick to 0! ");
    SystemProperties.set("persist.asus.gesture.type", "0000000");
    Log.d("SetupWizardExit", "Set persist.asus.gesture.type to 0000000 ");
  }

  /**
   * Gestures are enabled unless the device name contains one of two model codes; a null device
   * name also enables them.
   */
  private boolean shouldEnableGestures()
  {
    String device = SystemProperties.get("ro.product.device", "unknown");
    Log.i("SetupWizardExit", "ro.product.device = " + device);
    return (device == null) || ((!device.contains("P00A")) && (!device.contains("P00C")));
  }

  public void finishSetupWizard()
  {
    Log.d("SetupWizardExit", "finishSetupWizard");
    // Read fresh here; DISABLED skips the status bar reset, mobile data defaults and disabling of
    // the other wizard below.
    boolean isDisabledMode = "DISABLED".equals(SystemProperties.get("ro.asussetupwizard.mode"));
    if ((ActivityManager.getCurrentUser() == 0) && (!isSnapViewUser()))
    {
      if (shouldEnableGestures())
        enableGestures();
      else
        disableGestures();
    }
    if (SetupUtils.isSku("CN"))
    {
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(0));
      Log.i("SetupWizardExit", "SKU=CN,persist.asus.enduser.dialog default value=0");
    }
    else if (getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE).getBoolean("eula_checkbox", true))
    {
      Log.i("SetupWizardExit", "set persist.asus.enduser.dialog = 1");
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(1));
    }
    else
    {
      Log.i("SetupWizardExit", "set persist.asus.enduser.dialog = 0");
      SystemProperties.set("persist.asus.enduser.dialog", Integer.toString(0));
    }
    SharedPreferences prefs = getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);
    // A saved MobileDataEnabled choice is applied once and then removed; without one, the current
    // data state is read and written back.
    if (prefs.contains("MobileDataEnabled"))
    {
      boolean mobileDataEnabled = prefs.getBoolean("MobileDataEnabled", true);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("MobileDataEnabled");
      editor.commit();
      // The preference is already removed before this check, so a null phone binder drops the
      // saved choice without applying it.
      IBinder phoneBinder = ServiceManager.getService("phone");
      if (phoneBinder != null)
        FrameworkCompat.setDataEnabled(phoneBinder, mobileDataEnabled);
      Log.i("SetupWizardExit", "Set Preference MobileDataEnabled " + mobileDataEnabled);
    }
    else
    {
      IBinder phoneBinder = ServiceManager.getService("phone");
      if (phoneBinder != null)
        FrameworkCompat.setDataEnabled(phoneBinder, FrameworkCompat.getDataEnabled(phoneBinder));
    }
    PackageManager pm = getPackageManager();
    if (!isDisabledMode)
    {
      SetupConstants.setStatusBarFlags(this, StatusBarManager.DISABLE_NONE);
      Log.i("SetupWizardExit", "StatusBarManager.DISABLE_NONE");
      // Mobile data defaults are skipped on CN and ATT SKUs.
      if ((!SetupUtils.isSku("CN")) && (!SetupUtils.isSku("ATT")))
        MobileDataUtil.applyDefaults(this);
      try
      {
        pm.setComponentEnabledSetting(new ComponentName("com.google.android.setupwizard", "com.google.android.setupwizard.SetupWizardActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(new ComponentName("com.google.android.setupwizard", "com.google.android.setupwizard.MobileConnectivityChangeReceiver"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
      }
      catch (IllegalArgumentException e)
      {
        Log.w("SetupWizardExit", "Google Mobile Services has not installed on this device");
      }
    }
    // Two broadcasts surround the settings writes: this one uses the other wizard's finished
    // action, and the package's own Finished action follows once provisioning is recorded.
    sendBroadcast(new Intent("com.google.android.setupwizard.SETUP_WIZARD_FINISHED"));
    Locale locale = getResources().getConfiguration().locale;
    Log.i("SetupWizardExit", "Locale is " + locale.toString());
    Log.i("SetupWizardExit", "Locale.getLanguage is " + locale.getLanguage());
    // Language-based package customization runs only when the framework supports it, using the
    // current locale's language code.
    if (FrameworkCompat.supportsLangcodeCustomization())
      FrameworkCompat.customizedByLangcode(pm, locale.getLanguage());
    Settings.System.putInt(getContentResolver(), "setup_wizard_has_run", 1);
    Settings.Secure.putString(getContentResolver(), "last_setup_shown", "honeycomb_epad_1");
    // Unlike the guest path, this one always writes user_setup_complete and also sets
    // last_setup_shown and device_provisioned.
    Settings.Secure.putInt(getContentResolver(), "user_setup_complete", 1);
    Settings.Global.putInt(getContentResolver(), "device_provisioned", 1);
    sendBroadcast(new Intent("com.teltario.setupwizard.Finished"));
    pm.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.teltario.setupwizard.SetupWizardActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    goToHome();
    // finishAffinity closes every activity in this task that shares the affinity, not only this
    // one.
    finishAffinity();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A missing guest_user extra defaults to false and takes the full finish.
    if (getIntent().getBooleanExtra("guest_user", false))
    {
      finishForGuestUser();
      return;
    }
    finishSetupWizard();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Clears the status bar flags again, which also covers the guest and disabled-mode paths that
    // skip the earlier call, and removes the overlay SetupWizardActivity adds on large screens.
    SetupConstants.setStatusBarFlags(this, StatusBarManager.DISABLE_NONE);
    Log.i("SetupWizardExit", "StatusBarManager.DISABLE_NONE");
    SetupConstants.removeOverlayView();
    Log.i("SetupWizardExit", "closeTurnScreen");
  }
}
