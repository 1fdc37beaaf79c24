/*
 * Parcelable type with no fields; it writes nothing and reports no special contents.
 */
package com.teltario.setupwizard.oauth2;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {

@Override
public int describeContents() {
return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {

}

}
