/*
 * Hosts the accounts setup screen: onCreate installs the setup fragment into the content frame
 * when the frame is empty. showAddAccount swaps in the add-account fragment on the back stack and
 * hides the surrounding container. Back navigation, from the system button or the action bar home
 * item, pops that stack and shows the container again. The activity registers itself as both the
 * accounts callback and the provider listener of the setup fragment.
 */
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
  private ImageView nextButton;
  private RelativeLayout contentContainer;
  private TextView headerView;

  /**
   * Wires this activity into a fragment restored by tag, or into a new one when none exists, so
   * the listeners are reattached after the activity is recreated.
   */
  private SetupAccountsFragment attachListeners(SetupAccountsFragment fragment)
  {
    if (fragment == null)
      fragment = new SetupAccountsFragment();
    fragment.setAccountsCallback(this);
    fragment.setProviderListener(this);
    return fragment;
  }

  private void initViews()
  {
    this.headerView = findViewById(2131689543);
    // Sizes the header to cover both the status bar and action bar heights.
    this.headerView.setHeight(getStatusBarHeight() + getActionBarHeight());
    this.backButton = findViewById(2131689546);
    this.nextButton = findViewById(2131689547);
    this.backButton.setOnClickListener(new CancelClickListener(this));
    this.nextButton.setOnClickListener(new AccountsNextClickListener(this));
    this.contentContainer = findViewById(2131689545);
  }

  @Override
  public void showAddAccount()
  {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Reuses an existing add-account fragment found by tag instead of creating a second one.
    AddAccountFragment addAccountFragment = (AddAccountFragment)getFragmentManager().findFragmentByTag("add_account");
    if (addAccountFragment == null)
      addAccountFragment = new AddAccountFragment();
    transaction.replace(2131689594, addAccountFragment, "add_account");
    // Putting the transaction on the back stack lets onBackPressed return to the setup fragment.
    transaction.addToBackStack(null);
    transaction.commit();
    this.contentContainer.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // Undoes the hiding done in showAddAccount once the back press has popped the stack.
    this.contentContainer.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2130968619);
    initViews();
    FragmentManager fragmentManager = getFragmentManager();
    SetupAccountsFragment setupFragment = attachListeners((SetupAccountsFragment)fragmentManager.findFragmentByTag("setup"));
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // After recreation the fragment manager restores the previous fragment, so a new setup
    // fragment is added only when the frame holds nothing.
    Fragment current = fragmentManager.findFragmentById(2131689594);
    if (current == null)
    {
      transaction.replace(2131689594, setupFragment, "setup");
      transaction.commit();
      return;
    }
    // A restored add-account screen needs the container hidden again, matching the state
    // showAddAccount leaves behind.
    if ((current instanceof AddAccountFragment))
    {
      this.contentContainer.setVisibility(View.GONE);
      return;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    // The home item falls through to the shared back handling below.
    case android.R.id.home:
    }
    onBackPressed();
    return true;
  }
}
