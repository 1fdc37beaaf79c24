/*
 * Adapter for the popup list of checked mode labels. It keeps the labels in its own list, and its
 * add, clear, count, item and remove methods all use that list. None of these changes notifies the
 * view, so the fragment calls notifyAdapterChanged after each one.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

class SelectedItemAdapter extends ArrayAdapter
{
  final NewInputMethodFragment fragment;
  /**
   * Holds the labels in order of addition. Duplicates are kept, and a remove drops the first equal
   * label.
   */
  ArrayList items = new ArrayList();
  Context mContext;
  int layoutResId;

  public SelectedItemAdapter(NewInputMethodFragment fragment, Context context, int layoutResId)
  {
    super(context, layoutResId);
    this.fragment = fragment;
    this.mContext = context;
    this.layoutResId = layoutResId;
  }

  public void add(Object item)
  {
    // The cast sends each add to add(String); an item that is not a String fails the cast.
    add((String)item);
  }

  public void add(String item) {
    items.add(item);
  }

  public void clear()
  {
    this.items.clear();
  }

  public int getCount()
  {
    return this.items.size();
  }

  public String getItem(int position)
  {
    return (String)this.items.get(position);
  }

  /**
   * Reuses the recycled view when there is one. The context must be an Activity for its inflater,
   * and each row is drawn checked with the checked box drawable, because every label listed is a
   * checked mode.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    CheckedTextView view;
    if (convertView == null) {
      LayoutInflater inflater = ((Activity)this.mContext).getLayoutInflater();
      view = (CheckedTextView)inflater.inflate(this.layoutResId, parent, false);
    } else {
      view = (CheckedTextView)convertView;
    }
    view.setText(getItem(position));
    view.setChecked(true);
    view.setCheckMarkDrawable(fragment.getResources()
      .getDrawable(R.drawable.check_box_checked));
    return view;
  }

  public void remove(Object item) {
    remove((String)item);
  }

  public void remove(String item) {
    items.remove(item);
  }
}
