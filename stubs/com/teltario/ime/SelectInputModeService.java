// Stand-in for the vendor keyboard's mode service (action com.teltario.ime.api.ISelectInputMode,
// package com.teltario.ime), which is not served. It keeps the mode list and each mode's
// visibility in memory for as long as the service lives.
package com.teltario.ime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.a.inputmode.SelectInputModeStub;

import java.util.ArrayList;
import java.util.List;

public class SelectInputModeService extends Service {
    static final int TYPE_HEADER = 0;
    static final int TYPE_MODE = 1;

    /** One position of the list: a header or a mode. */
    static final class Mode {
        final int id;
        final String label;
        final int type;
        boolean visible;

        Mode(int id, String label, int type, boolean visible) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.visible = visible;
        }
    }

    final List<Mode> modes = new ArrayList<>();
    /** Position of the symbols mode, which is always on and not offered. */
    final int symbolsPosition = 1;
    int currentMode = 2;
    boolean switchVisible = false;
    boolean selectorShown = false;

    public SelectInputModeService() {
        modes.add(new Mode(100, "Keyboard", TYPE_HEADER, true));
        modes.add(new Mode(101, "Symbols", TYPE_MODE, true));
        String[] labels = {"English", "Deutsch", "Español", "Français", "Italiano", "Nederlands",
                "Polski", "Português", "Svenska", "Türkçe"};
        for (int i = 0; i < labels.length; i++) {
            modes.add(new Mode(200 + i, labels[i], TYPE_MODE, i == 0));
        }
    }

    private Mode byId(int modeId) {
        for (Mode mode : modes) {
            if (mode.id == modeId) {
                return mode;
            }
        }
        throw new IllegalArgumentException("no mode " + modeId);
    }

    private final SelectInputModeStub binder = new SelectInputModeStub() {
        public void showSelector() { selectorShown = true; }

        public void hideSelector() { selectorShown = false; }

        public int getCurrentMode() { return currentMode; }

        public int getDefaultMode() { return TYPE_MODE; }

        public int getModeIndex() { return symbolsPosition; }

        public boolean isModeSwitchEnabled() { return switchVisible; }

        public void setSwitchVisible(boolean visible) { switchVisible = visible; }

        /** Steps to the next visible mode, wrapping round. */
        public void nextMode() {
            for (int step = 1; step <= modes.size(); step++) {
                int position = (currentMode + step) % modes.size();
                Mode mode = modes.get(position);
                if (mode.type == TYPE_MODE && mode.visible) {
                    currentMode = position;
                    return;
                }
            }
        }

        public int getInputState() { return modes.size(); }

        public int getItemViewType(int position) { return modes.get(position).type; }

        public int getModeId(int position) { return modes.get(position).id; }

        public String getModeLabel(int modeId) { return byId(modeId).label; }

        public boolean isModeAvailable(int modeId) { return byId(modeId).visible; }

        public void setModeVisible(int position, boolean visible) {
            modes.get(position).visible = visible;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
