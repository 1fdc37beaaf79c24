/*
 * Parcelable creator that rebuilds DrawerLayout.SavedState through its Parcel constructor and
 * allocates arrays of the requested size.
 */
package com.teltario.commonui.drawerlayout;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<DrawerLayout.SavedState> {
    @Override
    public DrawerLayout.SavedState createFromParcel(Parcel in) {
        return new DrawerLayout.SavedState (in);
    }

    @Override
    public DrawerLayout.SavedState[] newArray(int size) {
        return new DrawerLayout.SavedState [size];
    }
}
