package com.teltario.setupwizard.nfc;

import android.nfc.NfcAdapter;

public class NfcUtils {

    /**
     * Switches NFC on; the system answers asynchronously, so the adapter may still read as off
     * right after this returns.
     */
    public static void enableNfc(NfcAdapter adapter) {
        adapter.enable();
    }
}
