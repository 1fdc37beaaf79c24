package com.teltario.setupwizard;

import android.app.Fragment;

/**
 * Blank page of the fragment flow. It holds the accounts step's place in the sequence and shows
 * nothing of its own.
 */
public class DummyFragment extends Fragment {
    public static final String TAG = "DummyFragment";
}
