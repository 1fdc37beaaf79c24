/*
 * A wizard page for data-collection consent with two separate choices kept in the
 * setupwizard_shared_preferences file. A check box for accepting the privacy policy
 * (eula_user_accept_privacy_policy) gates the bottom bar's next button. A yes/no radio group
 * records participation (eula_checkbox). Views are looked up in onCreateView, while listeners and
 * initial states are applied in onActivityCreated, once the host's BottomMenuView can be found.
 * onStop re-enables next and saves both choices, and the first creation marks eula_user_visited.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class DataCollectionFragment extends Fragment {
    public static final String TAG = "DataCollectionFragment";

    private ActionBar mActionBar = null;
    private String mTitleText = null;
    private CheckBox mCheckBox = null;
    private TextView mWebLink = null;
    private RadioGroup mRadioGroup = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /** get correct action bar */
        mActionBar = activity.getActionBar();
        mTitleText = activity.getResources().getString(R.string.data_collection_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** When this screen first visit, once it's called by onCreate().
            Therefore, it can judge if the user has visited this screen or not
            */
        if (savedInstanceState == null) {
            // Skipped when restoring from saved state, so the flag is written only on a fresh
            // creation of the page and not in response to any user action.
            setSharedPreference("eula_user_visited", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.data_collection_fragment, container, false);

        mCheckBox = fragView.findViewById(R.id.data_collection_agreement_checkbox);
        // Defaults to true, so on a first visit the policy appears accepted and next starts
        // enabled.
        mCheckBox.setChecked(getSharedPreference("eula_user_accept_privacy_policy",
                true));
        mWebLink = fragView.findViewById(R.id.data_collection_eula_link_textview);
        String policyString = getString(R.string.data_collection_policy_title);
        // add underline to the text
        SpannableString ss = new SpannableString(policyString);
        ss.setSpan(new UnderlineSpan(), 0, policyString.length(), 0);
        mWebLink.setText(ss);
        mRadioGroup = fragView.findViewById(R.id.radioGroup);

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners go on before the default is applied, so check() fires the radio listener and
        // rewrites eula_checkbox with the value just read. The next button then follows the check
        // box.
        setListeners();
        setRadioGroupDefaultValue();
        // The BottomMenuView is found through the Activity, so this belongs here rather than in
        // onCreateView.
        setNextButtonClickable(mCheckBox.isChecked());
        setNextButtonEnabled(mCheckBox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mActionBar != null) {
            mActionBar.setTitle(mTitleText);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the next button when leaving this page, so an unchecked box does not block the
        // pages that follow.
        setNextButtonClickable(true);
        setNextButtonEnabled(true);
        // Stores false when "no" is checked or when no button is checked.
        setSharedPreference("eula_checkbox", isUserParticipate());
        setSharedPreference("eula_user_accept_privacy_policy", mCheckBox.isChecked());
    }

    private void setListeners() {
        mWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataCollectionPolicyDialogFragment.newInstance().show(getFragmentManager(),
                        "policydialog");
            }
        });

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v(TAG, "OnCheckedChangeListener, check box is checked? " + isChecked);
                // Saved at once, and next follows the box: unchecking makes the button both
                // unclickable and disabled.
                setSharedPreference("eula_user_accept_privacy_policy", isChecked);
                setNextButtonClickable(isChecked);
                setNextButtonEnabled(isChecked);
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than yes, including -1 when the group is cleared, stores false.
                switch (checkedId) {
                case R.id.yes:
                    setSharedPreference("eula_checkbox", true);
                    break;
                case R.id.no:
                default:
                    setSharedPreference("eula_checkbox", false);
                    break;
                }
            }
        });
    }

    private void setSharedPreference(String key, boolean value) {
        SharedPreferences sp = getActivity().getSharedPreferences("setupwizard_shared_preferences",
                Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is on disk before the next step runs.
        sp.edit().putBoolean(key, value).commit();
    }

    private boolean getSharedPreference(String key, boolean defValue) {
        SharedPreferences sp = getActivity().getSharedPreferences("setupwizard_shared_preferences",
                Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    private void setNextButtonClickable(boolean isClickable) {
        // Assumes the host layout holds a BottomMenuView with this id; otherwise the lookup
        // returns null and the next call throws.
        BottomMenuView bottomMenuView = getActivity()
                .findViewById(R.id.bottom_menu_container);
        bottomMenuView.setNextButtonClickable(isClickable);
    }

    private void setNextButtonEnabled(boolean enabled) {
        BottomMenuView bottomMenuView = getActivity()
                .findViewById(R.id.bottom_menu_container);
        bottomMenuView.setNextButtonEnabled(enabled);
    }


    private boolean isUserParticipate() {
        return mRadioGroup.getCheckedRadioButtonId() == R.id.yes;
    }

    private void setRadioGroupDefaultValue() {
        // Defaults to true, so "yes" is preselected on a first visit.
        boolean isUserParticipate = getSharedPreference("eula_checkbox", true);
        if (isUserParticipate) {
            mRadioGroup.check(R.id.yes);
        } else {
            mRadioGroup.check(R.id.no);
        }
    }
}
