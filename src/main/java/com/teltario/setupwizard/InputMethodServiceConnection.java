/*
 * Receives the result of the fragment's bind to the remote mode-selection service. On connect it
 * stores the service handle and the connected flag in the fragment, shows the service's selector
 * and fills the footer category with mode rows. On disconnect it clears both fields, so later
 * fragment calls see no connection.
 */
package com.teltario.setupwizard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.teltario.a.inputmode.SelectInputModeStub;

class InputMethodServiceConnection implements ServiceConnection
{
  final NewInputMethodFragment fragment;

  InputMethodServiceConnection(NewInputMethodFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    fragment.inputMethodService = SelectInputModeStub.asInterface(binder);
    fragment.serviceConnected = true;
    Log.d("NewInputMethodFragment", "[SeletInputMode] Remote Service Connected.");
    // Any failure in showSelector or populatePreferences is printed and dropped, so this callback
    // does not throw.
    if (fragment.serviceConnected) {
      try {
        fragment.inputMethodService.showSelector();
        fragment.populatePreferences(fragment.footerPreference); } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void onServiceDisconnected(ComponentName name)
  {
    fragment.inputMethodService = null;
    fragment.serviceConnected = false;
    Log.d("NewInputMethodFragment", "[SeletInputMode] Remote Service Disconnected.");
  }
}
