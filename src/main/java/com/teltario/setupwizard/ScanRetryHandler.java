/*
 * Drives repeated Wi-Fi scans through the host fragment's WifiManager: each message starts a scan
 * and schedules the next one ten seconds later, and three failures in a row end the loop with a
 * toast.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ScanRetryHandler extends Handler
{
  final WifiSettingsFragment host;
  private int retryCount = 0;

  ScanRetryHandler(WifiSettingsFragment fragment)
  {
    super();
    this.host = fragment;
  }

  @Override
  public void handleMessage(Message msg)
  {
    if (this.host.mWifiManager.startScan())
    {
      // A successful scan resets the failure streak, so only consecutive failures count toward the
      // limit of three.
      this.retryCount = 0;
    }
    else if (++this.retryCount >= 3)
    {
      // give up after three failed scans in a row
      this.retryCount = 0;
      Activity activity = this.host.getActivity();
      if (activity != null)
        Toast.makeText(activity, 2131427518, Toast.LENGTH_LONG).show();
      return;
    }
    sendEmptyMessageDelayed(0, 10000L);
  }

  void pause()
  {
    this.retryCount = 0;
    removeMessages(0);
  }

  void resume()
  {
    // The hasMessages check keeps repeated resume calls from starting a second scan loop.
    if (!hasMessages(0))
      sendEmptyMessage(0);
  }
}
