/*
 * Background task that fills an FrpStatus from the FrpClient held by its FrpHelper. doInBackground
 * only delegates to queryFrpStatus, and the returned status is what FrpHelper.getFrpStatus
 * receives through get().
 */
package com.teltario.setupwizard.util;

import android.os.AsyncTask;
import android.util.Log;

class FrpStatusTask extends AsyncTask<Void, Void, FrpStatus> {

    final FrpHelper mFrpHelper;

    FrpStatusTask(FrpHelper frpHelper) {
        super();
        mFrpHelper = frpHelper;
    }

    @Override
    protected FrpStatus doInBackground(Void... params) {
        return queryFrpStatus(params);
    }

    protected FrpStatus queryFrpStatus(Void... params) {

        FrpStatus status = new FrpStatus();
        try {
            // Both calls run on the worker thread; if the first throws, the second is never made.
            status.challengeRequired = mFrpHelper.mFrpClient.isChallengeRequired();
            status.challengeSupported = mFrpHelper.mFrpClient.isChallengeSupported();
            Log.i("AsusSetupWizard.FrpHelper", "FRP status: " + status);
        } catch(NullPointerException e) {
            Log.w("AsusSetupWizard.FrpHelper", "Exception getting FRP challenge state", e);
            status.challengeRequired = true;
            status.challengeSupported = true;
        }

        return status;
    }


}
