/*
 * Handles a tap on a label in the popup list of checked modes by unchecking that mode, provided
 * more than one mode would stay checked.
 */
package com.teltario.setupwizard;

import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class ItemClickListener
  implements AdapterView.OnItemClickListener
{
  final NewInputMethodFragment fragment;

  ItemClickListener(NewInputMethodFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    int count = fragment.adapter.getCount();
    // canRemove is true for one item or fewer, so only a list of two or more labels lets a tap
    // remove one. For example, with two labels a tap removes one, and with one label the toast is
    // shown.
    if (!fragment.canRemove(count)) {
      String title = parent.getItemAtPosition(position).toString();
      // The label is taken out of the adapter first. performClick on the matching row then
      // unchecks it through onPreferenceTreeClick, and that method's own removal finds the title
      // already gone.
      fragment.removeTitle(title);
      fragment.notifyAdapterChanged();      
	  Preference preference = fragment.findPreference(title);
      fragment.clickPreference(preference);      
    }
    else {
      Toast.makeText(fragment.getActivity(), R.string.one_language_required, Toast.LENGTH_SHORT).show();
    }
  }
}
