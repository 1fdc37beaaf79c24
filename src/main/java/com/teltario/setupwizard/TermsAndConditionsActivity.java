/*
 * Terms screen in the setup flow, with an accept checkbox and a description ending in a clickable
 * link. CN and ATT SKUs skip it and call goToGoogleSuw at once. Next shows an exit dialog when no
 * network is up and FrpHelper requires a challenge, otherwise a confirm dialog. The checkbox state
 * is saved on every stop and later decides the end-user dialog property in
 * SetupWizardExitActivity.
 */
package com.teltario.setupwizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.setupwizard.util.FrpHelper;
import com.teltario.setupwizard.util.SetupUtils;

public class TermsAndConditionsActivity extends BaseActivity
  implements View.OnClickListener
{
  /**
   * Static flag reset to false on every resume.
   */
  static boolean linkOpened = false;
  private CheckBox acceptCheckBox;
  private ImageView backButton;
  private ImageView nextButton;
  private TextView descriptionView;
  private TextView headerView;

  private void saveBoolean(String key, boolean value)
  {
    // commit writes synchronously, so the value is stored before onStop returns.
    getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
  }

  /**
   * Wi-Fi counts when connected or connecting, and mobile is checked only when the device supports
   * it; either one makes the result true.
   */
  private boolean isNetworkConnected()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean connected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    Log.i("TermsAndConditionsActivity", "isNetWorkConnected().wifi=" + connected);
    if (connectivityManager.isNetworkSupported(ConnectivityManager.TYPE_MOBILE))
    {
      boolean mobileConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
      Log.i("TermsAndConditionsActivity", "isNetWorkConnected().mobile=" + mobileConnected);
      connected = connected || mobileConnected;
    }
    return connected;
  }

  private void initViews()
  {
    this.headerView = findViewById(2131689543);
    this.headerView.setHeight(getStatusBarHeight() + getActionBarHeight());
    this.acceptCheckBox = findViewById(2131689663);
    this.nextButton = findViewById(2131689547);
    this.nextButton.setOnClickListener(this);
    this.backButton = findViewById(2131689546);
    this.backButton.setOnClickListener(this);
    this.descriptionView = findViewById(2131689660);
    // Matches the checkbox text color and pixel size to the description so both read as one block.
    this.acceptCheckBox.setTextColor(this.descriptionView.getTextColors());
    this.acceptCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.descriptionView.getTextSize());
    String description = getResources().getString(2131427596);
    String linkText = getResources().getString(2131427597);
    SpannableString link = new SpannableString(linkText);
    // The whole link string is clickable through TermsLinkSpan and recolored; the
    // LinkMovementMethod set below is what lets the span receive taps.
    link.setSpan(new TermsLinkSpan(this), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    link.setSpan(new ForegroundColorSpan(getResources().getColor(2131361855)), 0, link.length(), 0);
    // The trailing space separates the description from the appended link.
    this.descriptionView.append(description + " ");
    this.descriptionView.append(link);
    this.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void showExitDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(2131427465).setMessage(2131427466).setPositiveButton(2131427467, new NetworkDialogListener(this)).create();
    builder.show();
  }

  private void showConfirmDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(2131427595).setMessage(2131427608).setPositiveButton(2131427609, new ConfirmPositiveListener(this)).setNegativeButton(2131427610, new ConfirmNegativeListener(this)).create();
    builder.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK from a started activity continues to goToGoogleSuw, whatever the request
    // code; other results leave this screen in place.
    switch (resultCode)
    {
    default:
      return;
    case RESULT_OK:
    }
    goToGoogleSuw();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default:
      return;
    case 2131689546:
      finish();
      return;
    case 2131689547:
    }
    // The exit dialog needs both no network and a required challenge; in every other case Next
    // asks for confirmation.
    if ((!isNetworkConnected()) && (FrpHelper.isChallengeRequired()))
    {
      showExitDialog();
      return;
    }
    showConfirmDialog();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // CN and ATT SKUs skip the terms entirely, and finishing in onCreate closes this screen before
    // any layout is set.
    if ((SetupUtils.isSku("ATT")) || (SetupUtils.isSku("CN")))
    {
      goToGoogleSuw();
      finish();
      return;
    }
    setContentView(2130968624);
    initViews();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    linkOpened = false;
    getActionBar().setTitle(2131427595);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Saving on stop records the checkbox whenever the screen leaves view; the exit step reads
    // eula_checkbox with a default of true.
    saveBoolean("eula_checkbox", this.acceptCheckBox.isChecked());
  }
}
