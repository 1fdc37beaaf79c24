package com.teltario.setupwizard;

/**
 * Marks the host that SetupAccountsFragment keeps for its account providers; it asks nothing of
 * it yet.
 */
public interface ProviderListener {
}
