// Stand-in for the vendor keyboard's service API, which is not served: a local Binder whose
// asInterface hands back the service's own object (the keyboard stand-in runs in this process).
package com.teltario.a.inputmode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class SelectInputModeStub extends Binder implements SelectInputMode {
    private static final String DESCRIPTOR = "com.teltario.ime.api.ISelectInputMode";

    public SelectInputModeStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Null for a null binder or one that does not carry this interface. */
    public static SelectInputMode asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof SelectInputMode ? (SelectInputMode) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
