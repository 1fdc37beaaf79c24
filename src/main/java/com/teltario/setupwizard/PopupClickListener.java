/*
 * Click handler that opens the fragment's popup list of checked mode labels, whichever view was
 * clicked.
 */
package com.teltario.setupwizard;

import android.view.View;

class PopupClickListener
  implements View.OnClickListener
{
  final NewInputMethodFragment fragment;

  PopupClickListener(NewInputMethodFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onClick(View view)
  {
    fragment.showPopup();
  }
}
