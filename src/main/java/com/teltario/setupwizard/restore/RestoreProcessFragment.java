/*
 * Shown while a restore runs. On first creation it reads the "token" argument set by
 * RestoreSelectFragment and starts RestoreService through BackupRestoreHelper. It also clears the
 * action bar title and home controls on each resume.
 */
package com.teltario.setupwizard.restore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.setupwizard.R;

public class RestoreProcessFragment extends Fragment {
    public final static String TAG = "RestoreProcessFragment";
    private Context mContext;
    long token;
    private ActionBar mActionBar = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params from XML are not applied.
        View fragView = inflater.inflate(R.layout.restore_process_fragment, null);

        // savedInstanceState is non-null only on a recreate, so a rotation does not send a second
        // start request.
        if (savedInstanceState == null) {
            startRestoring();
        }
        return fragView;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isTranslate", true);
    }

    private void startRestoring() {
        // A missing "token" argument reads as 0, which RestoreService treats as a listing-only
        // request.
        token = getArguments().getLong("token");
        // Must come before startRestore, which goes through the helper's static instance. A
        // repeated call keeps the existing instance.
        BackupRestoreHelper.initInstance(mContext);
        BackupRestoreHelper.startRestore(token);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setTitle("");
        }
    }
}
