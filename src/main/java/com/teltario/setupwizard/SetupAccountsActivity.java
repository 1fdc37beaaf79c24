package com.teltario.setupwizard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SetupAccountsActivity extends BaseActivity
  implements AccountsCallback, ProviderListener
{
  private ImageView backButton;
  private ImageView closeButton;
  private RelativeLayout contentContainer;
  private TextView headerView;

  /**
   * Reuses the restored "setup" fragment when there is one, so callbacks point at the current
   * activity after recreation.
   */
  private SetupAccountsFragment attachListeners(SetupAccountsFragment paramSetupAccountsFragment)
  {
    if (paramSetupAccountsFragment == null)
      paramSetupAccountsFragment = new SetupAccountsFragment();
    paramSetupAccountsFragment.setAccountsCallback(this);
    paramSetupAccountsFragment.setProviderListener(this);
    return paramSetupAccountsFragment;
  }

  private void initViews()
  {
    this.headerView = findViewById(2131689543);
    this.headerView.setHeight(getStatusBarHeight() + getActionBarHeight());
    this.backButton = findViewById(2131689546);
    this.closeButton = findViewById(2131689547);
    this.backButton.setOnClickListener(new CancelClickListener(this));
    this.closeButton.setOnClickListener(new AccountsNextClickListener(this));
    this.contentContainer = findViewById(2131689545);
  }

  /**
   * Reuses a restored "add_account" fragment rather than stacking a duplicate. The back-stack
   * entry lets back return to the setup list.
   */
  @Override
  public void showAddAccount()
  {
    FragmentManager localFragmentManager = getFragmentManager();
    FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
    AddAccountFragment localAddAccountFragment = (AddAccountFragment)getFragmentManager().findFragmentByTag("add_account");
    if (localAddAccountFragment == null)
      localAddAccountFragment = new AddAccountFragment();
    localFragmentTransaction.replace(2131689594, localAddAccountFragment, "add_account");
    localFragmentTransaction.addToBackStack(null);
    localFragmentTransaction.commit();
    // Hidden while the add-account page shows; onBackPressed makes it visible again.
    this.contentContainer.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed()
  {
    // Visibility is restored on every back press, including the one that finishes the activity.
    super.onBackPressed();
    this.contentContainer.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(2130968619);
    initViews();
    FragmentManager localFragmentManager = getFragmentManager();
    // Listeners are attached before the container check, so a restored fragment gets them even
    // when no transaction is committed.
    SetupAccountsFragment localSetupAccountsFragment = attachListeners((SetupAccountsFragment)localFragmentManager.findFragmentByTag("setup"));
    FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
    Fragment localFragment = localFragmentManager.findFragmentById(2131689594);
    // Empty container means a fresh start, so the setup fragment goes in.
    if (localFragment == null)
    {
      localFragmentTransaction.replace(2131689594, localSetupAccountsFragment, "setup");
      localFragmentTransaction.commit();
      return;
    }
    // Add-account page restored: hide the container again to match showAddAccount.
    if ((localFragment instanceof AddAccountFragment))
    {
      this.contentContainer.setVisibility(View.GONE);
      return;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    default:
      return super.onOptionsItemSelected(paramMenuItem);
    // The action bar home button acts the same as back.
    case android.R.id.home:
    }
    onBackPressed();
    return true;
  }
}
