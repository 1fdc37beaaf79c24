package com.teltario.setupwizard;

import android.content.Context;
import android.preference.CheckBoxPreference;

class OrderedCheckBoxPreference extends CheckBoxPreference
{
  public OrderedCheckBoxPreference(Context context, String title, String summary)
  {
    super(context);
    setTitle(title);
    setSummary(summary);
    // The highest order sorts these rows after any preference with a lower order.
    setOrder(Integer.MAX_VALUE);
  }
}
