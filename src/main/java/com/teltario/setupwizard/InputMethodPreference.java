/*
 * Checkbox row for one input mode whose title styling is set through setters before the row is
 * bound. Each setter stores a value and clears its flag, and onBindView applies only the values
 * whose flags were cleared, so unset options keep the layout's look. The title colour always comes
 * from the preference_title_color resource. Because it extends OrderedCheckBoxPreference, the row
 * is ordered after preferences with lower order values.
 */
package com.teltario.setupwizard;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.util.TypefaceCache;

class InputMethodPreference extends OrderedCheckBoxPreference
{
  private boolean isDefaultBackground = true;
  private Context mContext;
  final NewInputMethodFragment fragment;
  private int backgroundResId;
  private float textSize;
  /**
   * Each isDefault... flag starts true and its setter turns it false; onBindView applies a value
   * only while its flag is false.
   */
  private boolean isDefaultTextSize = true;
  private String fontFamily;
  private boolean isDefaultFontFamily = true;
  private int leftMargin;
  private boolean isDefaultLeftMargin = true;
  private int minHeight;
  private boolean isDefaultMinHeight = true;

  public InputMethodPreference(NewInputMethodFragment fragment, Context context, String title, String summary)
  {
    super(context, title, summary);
    this.fragment = fragment;
    mContext = context;
  }

  protected void onBindView(View view)
  {
    if (!isDefaultBackground) view.setBackgroundResource(backgroundResId);

    // The title view is found by a numeric id and takes the row's title text and colour on every
    // bind.
    TextView textView = view.findViewById(16908310);
    textView.setText(getTitle());
    textView.setTextColor(mContext.getResources().getColor(R.color.preference_title_color));    

    if (!isDefaultLeftMargin) {
      // The new params carry over the width and height of the title's current params, and only the
      // left margin is changed.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textView.getLayoutParams());
      params.leftMargin = leftMargin;
      textView.setLayoutParams(params);
    }
    
    if (!isDefaultFontFamily) {
      // Typefaces are looked up through TypefaceCache by family name, for example "sans-serif",
      // which the fragment passes.
      textView.setTypeface(TypefaceCache.getTypeface(mContext, fontFamily));
    }
    
    if (!isDefaultMinHeight) {
      // A minimum height keeps the row at least this many pixels tall, even when the title is
      // short.
      view.setMinimumHeight(minHeight);
    }
    
    if (!isDefaultTextSize) {
      // In pixels, as getDimensionPixelSize gives the size.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    
    // The superclass runs last, after the styling above, and binds the checkbox state and the
    // standard preference fields.
    super.onBindView(view);
  }  
    
  public void setTextSize(float size)
  {
    isDefaultTextSize = false;
    textSize = size;
  }

  public void setFontFamily(String family)
  {
    isDefaultFontFamily = false;
    fontFamily = family;
  }

  public void setLeftMargin(int margin) {
    isDefaultLeftMargin = false;
    leftMargin = margin;
  }

  public void setMinHeight(int height)
  {
    isDefaultMinHeight = false;
    minHeight = height;
  }  
}
