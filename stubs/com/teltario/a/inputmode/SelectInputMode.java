// Stand-in for the vendor keyboard's service API (com.teltario.ime.api.ISelectInputMode), which is
// not served: only the members the setup wizard calls.
package com.teltario.a.inputmode;

import android.os.IInterface;
import android.os.RemoteException;

public interface SelectInputMode extends IInterface {
    void showSelector() throws RemoteException;

    void hideSelector() throws RemoteException;

    int getCurrentMode() throws RemoteException;

    /** The view type of the rows that are input modes. */
    int getDefaultMode() throws RemoteException;

    /** The position of the one mode that cannot be hidden. */
    int getModeIndex() throws RemoteException;

    boolean isModeSwitchEnabled() throws RemoteException;

    void setSwitchVisible(boolean visible) throws RemoteException;

    void nextMode() throws RemoteException;

    /** The number of positions in the mode list. */
    int getInputState() throws RemoteException;

    int getItemViewType(int position) throws RemoteException;

    int getModeId(int position) throws RemoteException;

    String getModeLabel(int modeId) throws RemoteException;

    boolean isModeAvailable(int modeId) throws RemoteException;

    void setModeVisible(int position, boolean visible) throws RemoteException;
}
