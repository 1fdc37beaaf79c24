/*
 * Receives sync status changes and posts a SyncStateUpdater to the owning fragment's handler, so
 * onSyncStateUpdated runs through that handler.
 */
package com.teltario.setupwizard.settings.account;

import android.content.SyncStatusObserver;

class SyncStatusListener implements SyncStatusObserver {

    final BaseAccountsFragment owner;

    SyncStatusListener(BaseAccountsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onStatusChanged(int which) {
        owner.mHandler.post(new SyncStateUpdater(this));
    }
}
