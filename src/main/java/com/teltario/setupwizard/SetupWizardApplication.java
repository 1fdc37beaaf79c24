/*
 * Application subclass that adds nothing beyond the default onCreate.
 */
package com.teltario.setupwizard;

import android.app.Application;

public class SetupWizardApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
}
