package com.teltario.setupwizard;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.widget.Toast;

/**
 * Result listener for a Wi-Fi manager action; only failures are reported to the user.
 */
class WifiActionCallback
  implements WifiManager.ActionListener
{
  final WifiSettingsFragment host;

  WifiActionCallback(WifiSettingsFragment paramWifiSettingsFragment)
  {
    this.host = paramWifiSettingsFragment;
  }

  @Override
  public void onFailure(int paramInt)
  {
    // The fragment may already be detached, so the failure toast is skipped when there is no
    // activity.
    Activity localActivity = this.host.getActivity();
    if (localActivity != null)
      Toast.makeText(localActivity, 2131427573, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onSuccess()
  {
  }
}
