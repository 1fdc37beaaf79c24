/*
 * Reports the result of a WifiManager action for the host fragment: a failure shows a short toast
 * if the fragment is still attached, and success does nothing.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.widget.Toast;

class WifiActionCallback
  implements WifiManager.ActionListener
{
  final WifiSettingsFragment host;

  WifiActionCallback(WifiSettingsFragment fragment)
  {
    this.host = fragment;
  }

  @Override
  public void onFailure(int reason)
  {
    Activity activity = this.host.getActivity();
    if (activity != null)
      Toast.makeText(activity, 2131427573, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onSuccess()
  {
  }
}
