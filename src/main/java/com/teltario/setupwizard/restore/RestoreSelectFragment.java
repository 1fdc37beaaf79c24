/*
 * Lets the user pick a backup set before restoring. names and tokens are parallel lists taken from
 * the arguments. A placeholder entry with token "-1" is inserted at index 0 on a first creation.
 * The button opens a dialog whose list shows names, and a choice there updates the button text and
 * the token. Next replaces this fragment with RestoreProcessFragment carrying that token. The
 * argument bundle, the token and whether the dialog was open are saved, so a recreate shows the
 * same choice and reopens an open dialog.
 */
package com.teltario.setupwizard.restore;

import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_NAME;
import static com.teltario.setupwizard.restore.RestoreUtils.RESTORE_TOKEN;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.teltario.setupwizard.R;

import java.util.ArrayList;

public class RestoreSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Parallel lists: names.get(i) labels the set whose token is tokens.get(i) in decimal string
     * form.
     */
    private ArrayList<String> names, tokens;
    private int selectedPosition = 0;
    public static final String TAG = "RestoreSelectFragment";
    private Bundle argument;
    private AlertDialog dialog;
    private Button restorePicker;
    /**
     * -1 matches the placeholder token, so the initial selection is index 0. If the user continues
     * with -1, RestoreService reports "finish" without restoring anything.
     */
    private long token = -1;
    private String mTitleText;
    private Context mContext;
    /**
     * Cleared on a recreate, so the placeholder is inserted only on a first creation.
     */
    private boolean firstFlag = true;
    private boolean isDialogShow = false;
    private ImageView mBtnNext;
    private ActionBar mActionBar = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreate has already filled names and tokens by the time initUI reads them.
        View fragView = inflater.inflate(R.layout.restore_select_fragment, container, false);
        initUI(fragView);
        createDialog();
        return fragView;
    }

    private void initUI(View fragView) {

        restorePicker = fragView.findViewById(R.id.btn_restore_select);
        restorePicker.setOnClickListener(this);

        // The token must be present in tokens, for example -1 becomes "-1" and gives index 0, and
        // names then gives that set's label.
        selectedPosition = tokens.indexOf("" + token);
        restorePicker.setText(names.get(selectedPosition));

        mBtnNext = fragView.findViewById(R.id.restore_select_next);
        mBtnNext.setOnClickListener(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            argument = savedInstanceState.getBundle("argument");
            token = savedInstanceState.getLong("token");
            isDialogShow = savedInstanceState.getBoolean("isDialogShow");
            firstFlag = false;
        } else {
            // Without arguments, names and tokens stay null.
            argument = getArguments();
        }

        if (argument != null) {
            names = argument.getStringArrayList(RESTORE_NAME);
            tokens = argument.getStringArrayList(RESTORE_TOKEN);

            if (names == null) {
                names = new ArrayList<String>();
            }

            if (tokens == null) {
                tokens = new ArrayList<String>();
            }

            if (firstFlag) {
                // mContext was set in onAttach, which runs before onCreate.
                names.add(0, this.mContext.getResources().getString(R.string.restore_select_button_text));
                tokens.add(0, "-1");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.restore_select_title);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.asus_mainpage_actionbar));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onstop");
    }

    private void createDialog() {
        ListView listView = new ListView(mContext);
        listView.setFadingEdgeLength(0);
        // Rows come from mAdapter, and item taps go to onItemClick below.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        dialog = new AlertDialog.Builder(mContext).setView(listView).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isDialogShow = false;
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Back closes the picker too, so it is not reopened after a recreate.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isDialogShow = false;
            }
        });

        // isDialogShow is true here only after a recreate while the picker was open.
        if (isDialogShow) {
            dialog.show();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The state is saved before this, so a recreate still reopens the picker.
        dialog.dismiss();
        System.out.println("onDestroyView");
    }

    /**
     * getView inflates a new row on every call, without reusing convertView. Only the row at
     * selectedPosition is checked.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.restore_select_popup_item, null);
            RadioButton rb = view.findViewById(R.id.rb_restore_select_item);
            rb.setText(names.get(position));

            if (position == selectedPosition) {
                rb.setChecked(true);
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are used, since rows read names directly.
            return null;
        }

        @Override
        public int getCount() {
            return names.size();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can rebuild the lists from the same bundle after a recreate.
        outState.putBundle("argument", argument);
        outState.putLong("token", token);
        outState.putBoolean("isDialogShow", isDialogShow);

    }

    private void moveToNextFragment() {
        FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment newFragment = new RestoreProcessFragment();
        Bundle bundle = new Bundle();
        // Key "token" is what RestoreProcessFragment reads.
        bundle.putLong("token", token);
        newFragment.setArguments(bundle);
        ft.replace(R.id.restore_fragment_container, newFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_restore_select:
            // Set before showing so that a state save while the picker is open reopens it.
            isDialogShow = true;
            dialog.show();
            break;
        case R.id.restore_select_next:

            moveToNextFragment();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        isDialogShow = false;
        selectedPosition = position;
        restorePicker.setText(names.get(position));
        // Turns the stored string back into a long, for example "-1" becomes -1.
        token = Long.parseLong(tokens.get(position));
        // cancel also fires the cancel listener, which clears isDialogShow again.
        dialog.cancel();
    }

}
