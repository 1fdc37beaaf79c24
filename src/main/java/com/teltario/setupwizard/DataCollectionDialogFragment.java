/*
 * Shows the data-collection agreement as a dialog that cannot be cancelled, reusing the
 * data_collection_fragment layout with its yes/no group hidden. The check box is read from and
 * written straight to the setupwizard_shared_preferences file under eula_checkbox, and the policy
 * link opens DataCollectionPolicyDialogFragment. OK applies DataCollectionSettings, records
 * eula_user_visited and calls the host's finishFotaActivity(). OK starts enabled unless
 * onConstructNotReachBottom() runs before the dialog is shown; onScrollReachBottom() enables it
 * later.
 */
package com.teltario.setupwizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltario.setupwizard.utils.DataCollectionSettings;

public class DataCollectionDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    public static final String TAG = "DataCollectionDialogFragment";

    private static final boolean PRIVATE_DEBUG = false;

    // the custom view of this dialog
    private View mCustomView = null;
    /**
     * Applied in onShow because the dialog's buttons only exist once it is shown;
     * onConstructNotReachBottom() takes effect only if called before then.
     */
    private boolean mIsPosBtnEnabled = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        mCustomView = layoutInflater.inflate(R.layout.data_collection_fragment, null);
        // The check box is this dialog's choice; the yes / no group is the fragment flow's.
        mCustomView.findViewById(R.id.radioGroup).setVisibility(View.GONE);

        // init the web link
        setWebLink();
        // init the checkbox
        setCheckBox();

        // Together with setCanceledOnTouchOutside(false) and the key listener below, this leaves
        // OK as the only way to close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(mCustomView)
                .setTitle(R.string.data_collection_title)
                .setPositiveButton(android.R.string.ok, this).setCancelable(false).create();
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    Log.i(TAG, "KEYCODE_BACK");
                    // Consuming BACK stops it from dismissing the dialog; every other key returns
                    // false and gets the default handling.
                    consumed = true;
                    break;
                }
                return consumed;
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Settings are applied first, then the visited flag is committed synchronously, then the
        // host is finished. The cast throws ClassCastException if the dialog is hosted by any
        // other activity.
        DataCollectionSettings.setDataCollectionConfiguration(getActivity());
        SharedPreferences sp = getActivity().getSharedPreferences("setupwizard_shared_preferences",
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("eula_user_visited", true).commit();
        SetupWizardDataCollectionFotaActivity activity = (SetupWizardDataCollectionFotaActivity) getActivity();
        activity.finishFotaActivity();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        setPositiveButtonEnabled(mIsPosBtnEnabled);
    }

    private void setPositiveButtonEnabled(boolean enabled) {
        // getButton only returns the button once the dialog has been shown, so this is meant for
        // onShow or later.
        Button posBtn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        posBtn.setEnabled(enabled);
    }

    private void setWebLink() {
        TextView webLink = mCustomView.findViewById(R.id.data_collection_eula_link_textview);
        String policyString = getString(R.string.data_collection_policy_title);

        // add underline to the text
        SpannableString ss = new SpannableString(policyString);
        ss.setSpan(new UnderlineSpan(), 0, policyString.length(), 0);
        webLink.setText(ss);

        webLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCollectionPolicyDialogFragment.newInstance().show(getFragmentManager(),
                        "policydialog");
            }
        });
    }

    private void setCheckBox() {
        CheckBox checkBox = mCustomView.findViewById(R.id.data_collection_agreement_checkbox);
        // With no stored value the box starts checked.
        checkBox.setChecked(getActivity().getSharedPreferences("setupwizard_shared_preferences",
                Context.MODE_PRIVATE).getBoolean("eula_checkbox", true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                SharedPreferences sp = getActivity().getSharedPreferences("setupwizard_shared_preferences",
                        Context.MODE_PRIVATE);
                // Each toggle is committed at once, so the stored choice is already current when
                // OK is pressed.
                sp.edit().putBoolean("eula_checkbox", isChecked).commit();
            }
        });
    }

    public void onScrollReachBottom() {
        setPositiveButtonEnabled(true);
    }

    public void onConstructNotReachBottom() {
        mIsPosBtnEnabled = false;
    }
}
