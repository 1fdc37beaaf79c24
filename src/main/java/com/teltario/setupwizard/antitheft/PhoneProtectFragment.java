/*
 * Fragment for the phone-protection setup step: it shows two bulleted explanation lines with
 * screen-lock and learn-more buttons, and sends the user to the Settings screen-lock chooser.
 * onAttach keeps the host activity and its action bar, onCreateView inflates the layout and wires
 * the buttons through initUI, and onResume restyles the action bar. Clicks arrive in onClick,
 * which hands the screen-lock button to startLockScreen.
 */
package com.teltario.setupwizard.antitheft;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.SetupWizardActivity;

public class PhoneProtectFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = "PhoneProtectFragment";

  /**
   * Action bar of the host activity, captured in onAttach; null when the activity has none, and
   * then onResume skips all styling.
   */
  private ActionBar mActionBar = null;
  /**
   * Host activity from onAttach; startLockScreen casts it to SetupWizardActivity, so the fragment
   * must be attached before a click can be handled.
   */
  private Context mContext;

  private String mTitleText;

  private Button mScreenLockButton;
  private Button mLearnMoreButton;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mContext = activity;
    mActionBar = activity.getActionBar();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragView = inflater.inflate(R.layout.phone_protect_fragment, container, false);
    initUI(fragView);
    return fragView;
  }

  private void initUI(View fragView) {
    mScreenLockButton = fragView.findViewById(R.id.phone_protect_screenlock_button);
    mScreenLockButton.setOnClickListener(this);
    mLearnMoreButton = fragView.findViewById(R.id.phone_protect_learnmore_button);
    mLearnMoreButton.setOnClickListener(this);

    addDot2Text(fragView);
  }

  /**
   * Prefixes the text of content1 and content2 with a bullet and three spaces, so Lock your phone
   * becomes •   Lock your phone. Each onCreateView inflates a fresh layout, so the prefix is added
   * once per view and never stacks.
   */
  private void addDot2Text(View fragView){
    TextView textView1 = fragView.findViewById(R.id.content1);
    String text1 = "\u2022".concat("   " + textView1.getText().toString());
    textView1.setText(text1);
    TextView textView2 = fragView.findViewById(R.id.content2);
    String text2 = "\u2022".concat("   " + textView2.getText().toString());
    textView2.setText(text2);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The action bar belongs to the host activity, so it is restyled each time this fragment
    // resumes: title set, home button and icon off, title shown and the fragment's background
    // applied.
    if (mActionBar != null) {
      mActionBar.setTitle(getResources().getString(R.string.phone_protect_title));
      mActionBar.setHomeButtonEnabled(false);
      mActionBar.setDisplayShowHomeEnabled(false);
      mActionBar.setDisplayShowTitleEnabled(true);
      mActionBar.setBackgroundDrawable(getResources().getDrawable(
          R.drawable.asus_mainpage_actionbar));
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d(TAG, "onstop");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onClick(View v) {
    // Dispatches on view id; only the screen-lock button's id leads to an action.
    switch (v.getId()) {
    case R.id.phone_protect_screenlock_button:
      startLockScreen();
      break;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Opens the Settings ChooseLockGeneric screen by explicit component. The result goes to the host
   * activity's onActivityResult with REQUEST_CODE_LOCK_SCREEN, not to this fragment, because the
   * host activity starts it.
   */
  private void startLockScreen() {
    // Any exception is only logged and the user stays on this screen, for example
    // ActivityNotFoundException when Settings has no such component, or ClassCastException when
    // the host is not SetupWizardActivity.
    try {
      Intent intent = new Intent();
      ComponentName componentName = new ComponentName("com.android.settings",
          "com.android.settings.ChooseLockGeneric");
      intent.setComponent(componentName);
      intent.putExtra("STARTFROMSETUPWIZARD", true);
      ((SetupWizardActivity) mContext).startActivityForResult(intent,
          AntiTheftUtils.REQUEST_CODE_LOCK_SCREEN);
    } catch (Exception e) {
      // String.valueOf turns a null message into the text null rather than failing inside the
      // handler.
      Log.d(TAG, String.valueOf(e.getMessage()));
    }
  }
}
