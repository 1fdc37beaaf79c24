package com.teltario.setupwizard.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Base of the settings pages. Dialogs are numbered: showDialog(id) shows the one that
 * onCreateDialog(id) builds, held in a child DialogFragment, so that it is built again (through
 * onCreateDialog) when the page is recreated while it shows.
 */
public class SettingsPreferenceFragment extends PreferenceFragment {

    protected Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    protected ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    protected void showDialog(int dialogId) {
        SettingsDialogFragment dialog = new SettingsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), Integer.toString(dialogId));
    }

    protected void removeDialog(int dialogId) {
        DialogFragment dialog = (DialogFragment) getChildFragmentManager()
                .findFragmentByTag(Integer.toString(dialogId));
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the dialog numbered dialogId; the base knows none and returns null.
     */
    public Dialog onCreateDialog(int dialogId) {
        return null;
    }

    public static class SettingsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((SettingsPreferenceFragment) getParentFragment())
                    .onCreateDialog(getArguments().getInt("dialog_id"));
        }
    }
}
