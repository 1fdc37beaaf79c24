package com.teltario.setupwizard;

/**
 * What SetupAccountsFragment asks of its host: open the add-account page.
 */
public interface AccountsCallback {

    void showAddAccount();

    /**
     * The manage-accounts row opens the same add-account page.
     */
    default void onManageAccounts() {
        showAddAccount();
    }
}
