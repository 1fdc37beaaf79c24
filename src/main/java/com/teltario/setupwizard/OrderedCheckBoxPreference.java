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
    // Integer.MAX_VALUE as the order sorts these rows after any preference with a lower order.
    setOrder(2147483647);
  }
}
