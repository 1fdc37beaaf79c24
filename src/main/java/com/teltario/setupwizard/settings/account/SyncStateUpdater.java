/*
 * Runnable posted by SyncStatusListener that calls onSyncStateUpdated on the listener's owning
 * fragment when run.
 */
package com.teltario.setupwizard.settings.account;

class SyncStateUpdater implements Runnable {
    final SyncStatusListener listener;

    SyncStateUpdater(SyncStatusListener syncstatuslistener) {
        listener = syncstatuslistener;
    }

    @Override
    public void run() {
        listener.owner.onSyncStateUpdated();
    }
}
