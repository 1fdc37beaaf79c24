/*
 * Stand-in for Google Play services' FrpClient, which is not served here. It is not Google's
 * code: it answers from the framework's own flag, Settings.Global secure_frp_mode, which is 1
 * while factory reset protection holds the device. Elsewhere no challenge is supported or
 * required.
 */
package com.google.android.gms.auth.frp;

import android.content.Context;
import android.provider.Settings;

public class FrpClient {
    private final Context mContext;

    public FrpClient(Context context) {
        mContext = context;
    }

    public boolean isChallengeRequired() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.SECURE_FRP_MODE, 0) == 1;
    }

    public boolean isChallengeSupported() {
        return isChallengeRequired();
    }
}
