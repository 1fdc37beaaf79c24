/*
 * Shows one input method's subtypes as a screen of checkboxes. It also keeps an action-bar counter
 * and a popup list of the selected subtype names in step with those checkboxes. onCreate reads the
 * installed input methods and builds a sorted checkbox per subtype into a map keyed by IME id.
 * onResume reads the enabled subtypes from InputMethodManager to set the counter, the popup
 * adapter, the checked boxes and a baseline set of names. Checkbox clicks and popup taps keep the
 * count between a minimum and a property-set maximum. onPause saves only when the popup's names
 * differ from that baseline. The lifecycle order matters: onAttach supplies sizes and the action
 * bar, onCreateView makes the counter view, onActivityCreated builds the adapter and popup, and
 * onResume fills them.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.setupwizard.preferences.IMSPreferenceCategory;
import com.teltario.setupwizard.settings.SettingsPreferenceFragment;
import com.teltario.setupwizard.settings.inputmethod.InputMethodAndSubtypeUtil;
import com.teltario.setupwizard.utils.Constants;
import com.teltario.setupwizard.utils.FontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class InputMethodFragment extends SettingsPreferenceFragment {
    public static final String TAG = "InputMethodFragment";
    private static final boolean DEBUG = Constants.DEBUG;
    // Uses for ASUS Predictive Input Method custom sub-type.
    private static final int MIN_ASUS_SUBTYPE_NUM = 1;
    /**
     * Most subtypes that may be selected, read once at class load from a system property and
     * defaulting to 8 when it is unset; a check that would go past it is reverted in
     * onPreferenceTreeClick.
     */
    private static final int MAX_ASUS_SUBTYPE_NUM = SystemProperties.getInt("ro.config.xt9ime.max_subtype", 8);
    private AlertDialog mDialog = null;
    /**
     * Bottom padding in pixels for the category header, read in onAttach and applied in
     * createPreferenceHierarchy.
     */
    private int mBottomPadding;

    /**
     * Subtype checkbox whose row look can be overridden item by item; each setter stores a value
     * and clears its matching mUseDefault flag, so onBindView applies only the overrides that were
     * set.
     */
    private class CustomUiSubtypeCheckBoxPreference extends SubtypeCheckBoxPreference {
    private int mBackgroundResource;
    private Context mContext;
    private float mTitleTextSize;
    private String mFontType;
    private int mTitleLeftMargin;
    private int mViewHeight;
    /**
     * Each flag starts true and becomes false for good in its setter; while true, onBindView
     * leaves that part of the row as the layout made it.
     */
    private boolean mUseDefaultBackgroundResource = true;
    private boolean mUseDefaultTitleTextSize = true;
    private boolean mUseDefaultTitleTextFont = true;
    private boolean mUseDefaultTitleLeftMargin = true;
    private boolean mUseDefaultViewHeight = true;

    public CustomUiSubtypeCheckBoxPreference(Context context, String subtypeLocale, String systemLocale) {
        super(context, subtypeLocale, systemLocale);
        mContext = context;
    }

    @Override
        protected void onBindView(View view) {
            if (!mUseDefaultBackgroundResource) {
                view.setBackgroundResource(mBackgroundResource);
            }
            // The row layout must contain android.R.id.title; the title colour is forced on every
            // bind, unlike the optional overrides below.
            TextView titleView = view.findViewById(android.R.id.title);
            titleView.setText(getTitle());
            titleView.setTextColor(mContext.getResources().getColor(R.color.preference_title_color));
            if (!mUseDefaultTitleLeftMargin) {
                // New RelativeLayout params are built from the existing ones' width and height,
                // and only the left margin is set on them.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
                params.leftMargin = mTitleLeftMargin;
                titleView.setLayoutParams(params);
            }
            if(!mUseDefaultTitleTextFont) {
                // The typeface is looked up by name through FontManager on each bind;
                // createPreferenceHierarchy passes "sans-serif".
                Typeface tf = FontManager.getTypefaceByFontName(mContext, mFontType);
                titleView.setTypeface(tf);
            }
            if(!mUseDefaultViewHeight) {
                view.setMinimumHeight(mViewHeight);
            }
            if (!mUseDefaultTitleTextSize) {
                // The size is in raw pixels because the value comes from getDimensionPixelSize in
                // onAttach.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            }
            super.onBindView(view);
        }
    public void setBackgroundResource(int backgroundResource) {
        mUseDefaultBackgroundResource = false;
        mBackgroundResource = backgroundResource;
    }

    public void setTitleTextSize(float textSize) {
        mUseDefaultTitleTextSize = false;
        mTitleTextSize = textSize;
    }
    public void setTitleLeftMargin(int leftMargin) {
        mUseDefaultTitleLeftMargin = false;
        mTitleLeftMargin = leftMargin;
    }

    public void setFontType(String fontType) {
        mUseDefaultTitleTextFont = false;
        mFontType = fontType;
    }

    public void setViewHeight(int height) {
        mUseDefaultViewHeight = false;
        mViewHeight = height;
    }
}

/**
 * Checkbox for one subtype that records at construction how its locale relates to the system
 * locale, so compareTo can order rows matching the system first.
 */
private static class SubtypeCheckBoxPreference extends CheckBoxPreference {
    private final boolean mIsSystemLocale;
    private final boolean mIsSystemLanguage;

    public SubtypeCheckBoxPreference(Context context, String subtypeLocale, String systemLocale) {
        super(context);
        // A null or empty subtype locale matches nothing, so such a row sorts among the
        // non-matching ones.
        if (TextUtils.isEmpty(subtypeLocale)) {
            mIsSystemLocale = false;
            mIsSystemLanguage = false;
        } else {
            mIsSystemLocale = subtypeLocale.equals(systemLocale);
            // The language test compares the first two characters of the system locale; e.g.
            // system "en_US" with subtype "en_GB" gives mIsSystemLocale false but
            // mIsSystemLanguage true. The system locale must have at least two characters for the
            // substring call.
            mIsSystemLanguage =
                mIsSystemLocale || subtypeLocale.startsWith(systemLocale.substring(0, 2));
        }
    }
    @Override
        public int compareTo(Preference p) {
            if (p instanceof SubtypeCheckBoxPreference) {
                SubtypeCheckBoxPreference pref = (SubtypeCheckBoxPreference) p;
                final CharSequence t0 = getTitle();
                final CharSequence t1 = pref.getTitle();
                if (TextUtils.equals(t0, t1)) {
                    return 0;
                } else if (mIsSystemLocale && !pref.mIsSystemLocale) {
                    // If either one has the same locale of system locale, it wins.
                    return -1;
                } else if (pref.mIsSystemLocale && !mIsSystemLocale) {
                    return 1;
                } else if (mIsSystemLanguage && !pref.mIsSystemLanguage) {
                    // If either one has the same language of system locale. it wins.
                    return -1;
                } else if (pref.mIsSystemLanguage && !mIsSystemLanguage) {
                    return 1;
                } else if (TextUtils.isEmpty(t0)) {
                    // Move unknown languages to the last.
                    return 1;
                } else if (TextUtils.isEmpty(t1)) {
                    return -1;
                }
                // String.compareTo is case-sensitive and compares UTF-16 code units, not a
                // locale-aware collation.
                return t0.toString().compareTo(t1.toString());
            } else {
                // Any other Preference type is treated as greater, so this row sorts before it.
                Log.w(TAG, "Illegal preference type.");
                return -1;
            }
        }
}

    /**
     * Maps an IME id to the subtype checkboxes made for it. createPreferenceHierarchy stores at
     * most one entry, and only when the target IME has subtypes. The click, popup and
     * implicit-subtype code all read from it.
     */
    private final HashMap<String, List<Preference>> mInputMethodAndSubtypePrefsMap =
        new HashMap<String, List<Preference>>();

    private Activity mContext;
    /**
     * True when the configuration reports a QWERTY keyboard; passed on to
     * saveInputMethodSubtypeList.
     */
    private boolean mHaveHardKeyboard;
   
    private float mPreferenceTitleTextSize;
    private int mLeftPadding;
    private int mTopPadding;
    private ActionBar mActionBar = null;
    private String mTitleText = null;

    /**
     * Running count of enabled subtypes for the target IME. onResume and
     * updateImplicitlyEnabledSubtypes set it from InputMethodManager. Each accepted checkbox click
     * then moves it by one, within the MIN and MAX bounds.
     */
    private int mAsusSubtypeCount = 0;
    private ListPopupWindow mSelectedIMSPopup;
    /**
     * Display names of the selected subtypes shown in the popup; onPause compares its contents
     * with enabledSubTypeSet to decide whether to save.
     */
    private ArrayAdapter<String> mDisplayNameOfSelectedSubtype;
    //set mInputMethodId as ASUS_PREDICTIVE_IME now
    private String mInputMethodId;
    private String mTitle;
    /**
     * System locale string such as "en_US", set from the configuration in onCreate.
     */
    private String mSystemLocale = "";
    /**
     * Counter view in the action bar's custom view; null until onCreateView, and
     * setNumOfSelectedIMS skips updates while it is null.
     */
    private TextView mTvNumSelectedIMS = null;

    /**
     * Display names enabled at the last onResume, used as the baseline for isNeedToSaveSubtype;
     * null before the first onResume.
     */
    private HashSet<String> enabledSubTypeSet;
    private InputMethodManager mImm;
    private List<InputMethodInfo> mInputMethodProperties;
    private View mCustomView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActionBar = activity.getActionBar();
        mTitleText = activity.getResources().getString(R.string.inputmethod_title);
        mPreferenceTitleTextSize = activity.getResources()
            .getDimensionPixelSize(R.dimen.preference_title_text_size);
        mLeftPadding = activity.getResources().getDimensionPixelSize(R.dimen.preference_category_left_padding);
        mTopPadding = activity.getResources().getDimensionPixelSize(R.dimen.preference_category_top_padding);
        mBottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.preference_category_bottom_padding);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Configuration config = getResources().getConfiguration();
        // Any keyboard type other than QWERTY counts as no hard keyboard.
        mHaveHardKeyboard = config.keyboard == Configuration.KEYBOARD_QWERTY;
        Bundle args = getArguments();
        //set mInputMethodId as ASUS_PREDICTIVE_IME now
        mInputMethodId = "com.teltario.ime/.IME";
        if (mInputMethodId == null && args != null) {
            String value = args.getString("input_method_id");
            if (value != null) {
                mInputMethodId = value;
            }
        }
        // The title comes from the launching intent's EXTRA_TITLE first, then from the arguments;
        // if neither has one it stays null and onActivityCreated leaves the activity title alone.
        mTitle = getActivity().getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE);
        if (mTitle == null && args != null) {
            String value = args.getString(android.content.Intent.EXTRA_TITLE);
            if (value != null) {
                mTitle = value;
            }
        }
        // Locale.toString gives forms like "en_US", which SubtypeCheckBoxPreference compares with
        // each subtype locale.
        mSystemLocale = config.locale.toString();
        onCreateIMM();
        addPreferencesFromResource(R.xml.preference_screen);
        createPreferenceHierarchy();
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            if (DEBUG)
                Log.i(TAG, "display InputMethodFragment");
            // Clears the background of the activity's root layout, so the activity layout must
            // contain R.id.layout_root.
            LinearLayout layout = mContext.findViewById(R.id.layout_root);
            layout.setBackground(null);
            mCustomView = inflater.inflate(R.layout.number_of_selected_ims, null);
            mTvNumSelectedIMS = mCustomView.findViewById(R.id.anchor_view);
            mTvNumSelectedIMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showListPopup();
                    }
                });

            // Looks up the same anchor view again to give it a right margin. The margin equals the
            // framework's preference side padding, found by name in the android package.
            View v = mCustomView.findViewById(R.id.anchor_view);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int marginRight = getResources().getDimensionPixelSize(
                    getResources().getIdentifier("preference_fragment_padding_side", "dimen",
                        "android"));
            mlp.setMargins(0, 0, marginRight, 0);
            v.setLayoutParams(mlp);
            // The list view itself comes from the superclass; the counter view is only held for
            // the action bar.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

    @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (!TextUtils.isEmpty(mTitle)) {
                getActivity().setTitle(mTitle);
            }
            if (mActionBar != null) {
                // Mask and value are both DISPLAY_SHOW_CUSTOM, so only that flag is turned on and
                // the other display options keep their state.
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
                // END with CENTER_VERTICAL places the counter at the trailing edge of the bar.
                mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            }
            // initialize number of selected IMs and popup window
            initArrayAdapter();
            initListPopup();
            setListViewDivider();
        }

    @Override
        public void onResume() {
            super.onResume();
            if (mActionBar != null) {
                mActionBar.setTitle(mTitleText);
                mActionBar.setDisplayShowTitleEnabled(true);
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowCustomEnabled(true);
            }

            InputMethodAndSubtypeUtil.loadInputMethodSubtypeList(this, getContentResolver(),
                    mInputMethodProperties, mInputMethodAndSubtypePrefsMap);

            int imiCount = mInputMethodProperties.size();

            // Recreated on every resume, so the baseline is what InputMethodManager reports now;
            // it stays empty if the target IME is not installed.
            enabledSubTypeSet = new HashSet<String>();
            for (int i = 0; i < imiCount; ++i) {
                InputMethodInfo imi = mInputMethodProperties.get(i);

                if (!isCurrentAsusImi(imi)) {
                    continue;
                }

                // The true argument lets the result include implicitly enabled subtypes, so the
                // count covers subtypes the system enabled when none were chosen.
                List<InputMethodSubtype> enabledSubtypes = mImm.getEnabledInputMethodSubtypeList(imi,
                        true);
                mAsusSubtypeCount = enabledSubtypes.size();
                setNumOfSelectedIMS(mAsusSubtypeCount);
                // Clears the adapter before refilling it, so repeated resumes don't duplicate
                // names.
                clearSelectedSubtypeInListPopup();
                for (InputMethodSubtype enabledSubtype : enabledSubtypes) {
                    String subtypeDisplayName = enabledSubtype.getDisplayName(getActivity(),
                            imi.getPackageName(), imi.getServiceInfo().applicationInfo).toString();
                    addSelectedSubtypeToListPopup(subtypeDisplayName);
                    enabledSubTypeSet.add(subtypeDisplayName);
                }

                // Only the first IME that passes isCurrentAsusImi is handled.
                break;
            }

            //judge the subtype for each check box
            // No entry (keyboard missing or without subtypes) means no rows.
            List<Preference> inputMethodPref = mInputMethodAndSubtypePrefsMap.getOrDefault(
                    mInputMethodId, new ArrayList<Preference>());
            // Matching is by title text rather than by key; a box is checked when its title equals
            // any enabled subtype's display name.
            for (Preference imPref : inputMethodPref) {
                if (!(imPref instanceof CheckBoxPreference)) {
                    continue;
                }
                String prefTitle = imPref.getTitle().toString();
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) imPref;
                checkBoxPreference.setChecked(isCheckboxEnabled(prefTitle, enabledSubTypeSet));
            }
        }

    /**
    * check whether check box should be checked according to hash set stored in last step
    * @param title The title of check box
    * @param enabledSubtypeSet the hash set of check box title
    * @return true if the title exist in enabledSubtypeSet
    */
    private boolean isCheckboxEnabled(String title, HashSet<String> enabledSubtypeSet) {
        return enabledSubtypeSet.contains(title);
    }
    
    /**
     * check whether new selected sub-types are the same with the existed
     * @return false means that existed sub-types need not to be updated
     */
    private boolean isNeedToSaveSubtype() {
        // Any exception, such as a null adapter, counts as a change and forces a save; a null
        // enabledSubTypeSet makes equals return false, which also forces a save.
        try{
            int count = mDisplayNameOfSelectedSubtype.getCount();
            HashSet<String> selectedSubTypeSet = new HashSet<String>();
            for(int i=0;i<count;i++) {
                selectedSubTypeSet.add(mDisplayNameOfSelectedSubtype.getItem(i));
            }

            // Set comparison ignores order and duplicates; e.g. popup names {"French", "German"}
            // and baseline {"German", "French"} are equal, so nothing is saved.
            if(selectedSubTypeSet.equals(enabledSubTypeSet) == false)
                return true;
            else
                return false;
        } catch (Exception e) {
                return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearImplicitlyEnabledSubtypes(null);

        boolean bNeedSave = isNeedToSaveSubtype();

        if(bNeedSave == true) {
            // The save receives the full IME list and the hard-keyboard flag.
            InputMethodAndSubtypeUtil.saveInputMethodSubtypeList(this, getContentResolver(),
                    mInputMethodProperties, mHaveHardKeyboard);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference chkPref = (CheckBoxPreference) preference;
            String id = chkPref.getKey();

            if (chkPref.isChecked()) {
                int imiCount = mInputMethodProperties.size();
                InputMethodInfo selImi = null;
                for (int i = 0; i < imiCount; ++i) {
                    InputMethodInfo imi = mInputMethodProperties.get(i);

                    if (!isCurrentAsusImi(imi)) {
                        continue;
                    }

                    // Example: with the default maximum of 8 and 8 selected, a ninth check is
                    // undone, and true is returned without calling super.
                    if (mAsusSubtypeCount >= MAX_ASUS_SUBTYPE_NUM) {// reach maximum asus input
                        // method sub type number
                        chkPref.setChecked(false);
                        Toast.makeText(getActivity(), R.string.asus_keyboard_subtype_limit,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mAsusSubtypeCount++;
                    setNumOfSelectedIMS(mAsusSubtypeCount);
                    addSelectedSubtypeToListPopup(chkPref);
                    updateListPopup();

                    selImi = imi;
                    // For a system IME, setSubtypesPreferenceEnabled is called and super handles
                    // the click at once; otherwise the loop breaks and the final super call
                    // handles it.
                    if (InputMethodAndSubtypeUtil.isSystemIme(imi)) {
                        InputMethodAndSubtypeUtil.setSubtypesPreferenceEnabled(this,
                                mInputMethodProperties, id, true);
                        return super.onPreferenceTreeClick(preferenceScreen, preference);
                    }
                    break;
                }

                // No installed IME passed isCurrentAsusImi, so the click is passed on without
                // changing the count.
                if (selImi == null) {
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
                }
            } else {
                // This loop has no break; each IME that passes isCurrentAsusImi is acted on.
                for (int i = 0; i < mInputMethodProperties.size(); i++) {
                    InputMethodInfo imi = mInputMethodProperties.get(i);

                    if (!isCurrentAsusImi(imi)) {
                        continue;
                    }

                    // Example: with one subtype selected, 1 <= 1 holds, so the last box is
                    // rechecked and false is returned.
                    if (reachMinSelectionLimitation(mAsusSubtypeCount)) {
                        chkPref.setChecked(true);
                        Toast.makeText(getActivity(), R.string.asus_keyboard_subtype_min_constraint,
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    mAsusSubtypeCount--;
                    setNumOfSelectedIMS(mAsusSubtypeCount);
                    removeSelectedSubtypeFromListPopup(chkPref);
                    updateListPopup();
                }
                // Runs after the loop even when no IME matched, with the checkbox key as the
                // subtype id.
                InputMethodAndSubtypeUtil.setSubtypesPreferenceEnabled(this, mInputMethodProperties, id, false);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (enabledSubTypeSet != null) {
            enabledSubTypeSet.clear();
        }
        if (mInputMethodAndSubtypePrefsMap != null) {
            mInputMethodAndSubtypePrefsMap.clear();
        }
        if (mDisplayNameOfSelectedSubtype != null) {
            mDisplayNameOfSelectedSubtype.clear();
        }
        if (mSelectedIMSPopup != null) {
            mSelectedIMSPopup.clearListSelection();
        }
        mImm = null;
    }

    /**
     * Needs the list view, which exists once the superclass has created its view, so it is called
     * from onActivityCreated.
     */
    private void setListViewDivider() {
        ListView lv = getListView();
        Drawable listViewDivider = getActivity().getResources()
            .getDrawable((R.drawable.preference_fragment_listview_divider));
        lv.setDivider(listViewDivider);
        int dividerHeight = getActivity().getResources()
            .getDimensionPixelSize(R.dimen.list_view_divider_height);
        lv.setDividerHeight(dividerHeight);
    }

    private void onCreateIMM() {
        // Looks the manager up again rather than using mImm; the resulting list is read only here,
        // so it holds for the fragment's whole life.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodProperties = imm.getInputMethodList();
    }
    /**
    * Create preference hierarchy with category
    * A preference category is a title for a list of Preference Objects.
    */
    private PreferenceScreen createPreferenceHierarchy() {
        // Adds one category with the cached paddings. For the first IME that passes the id filter,
        // it adds one checkbox per subtype, skipping subtypes that override implicitly enabled
        // ones. The rows are sorted before being added, and that same list is stored in the map.
        PreferenceScreen root = this.getPreferenceScreen();
        Context context = getActivity();
        // Add category
        IMSPreferenceCategory activeInputMethodsCategory = new IMSPreferenceCategory(context);
        activeInputMethodsCategory.setTitle(R.string.active_input_method_subtypes);
        activeInputMethodsCategory.setLayoutResource(R.layout.preference_category);
        activeInputMethodsCategory.setPadding(mLeftPadding, mTopPadding, 0, mBottomPadding);
        root.addPreference(activeInputMethodsCategory);

        final List<InputMethodInfo> imis = mInputMethodProperties;
        // A null IME list is treated as empty, so only the category is added.
        final int N = (imis == null ? 0 : imis.size());

        String originalFontType = "sans-serif";
        int normalPreferenceHeight = getResources().getDimensionPixelSize(
                R.dimen.preference_list_item_height);
        int leftMargin = getResources().getDimensionPixelSize(
                R.dimen.preference_category_left_padding);

        for (int i = 0; i < N; i++) {
            InputMethodInfo imi = mInputMethodProperties.get(i);
            String id = imi.getId();
            // Only the IME whose id equals mInputMethodId passes; an empty mInputMethodId would
            // let the first IME pass.
            if (!mInputMethodId.equals(id) && !TextUtils.isEmpty(mInputMethodId)) {
                continue;
            }
            List<Preference> subtypePreferences = new ArrayList<Preference>();
            int subtypeCount = imi.getSubtypeCount();
            if (subtypeCount > 0) {
                boolean isAutoSubtype = false;
                for (int j = 0; j < subtypeCount; j++) {
                    InputMethodSubtype subtype = imi.getSubtypeAt(j);
                    CharSequence title = subtype.getDisplayName(context, imi.getPackageName(),
                            imi.getServiceInfo().applicationInfo);
                    // Subtypes that override implicitly enabled ones get no checkbox row.
                    if (subtype.overridesImplicitlyEnabledSubtype()) {
                        // For aggregating auto subtypes.
                        if (!isAutoSubtype) {
                            isAutoSubtype = true;
                        }
                    } else {
                        final CustomUiSubtypeCheckBoxPreference chkbxPref = new CustomUiSubtypeCheckBoxPreference(
                                context, subtype.getLocale(), mSystemLocale);
                        // The key is the IME id followed by the subtype's hashCode, e.g.
                        // "com.teltario.ime/.IME" plus -1234 gives "com.teltario.ime/.IME-1234".
                        // updateImplicitlyEnabledSubtypes builds the same string to find
                        // checkboxes, so both formulas must stay identical.
                        final String key = id + subtype.hashCode();
                        chkbxPref.setKey(key);
                        chkbxPref.setTitle(title);
                        chkbxPref.setTitleTextSize(mPreferenceTitleTextSize);
                        chkbxPref.setWidgetLayoutResource(R.layout.asus_checkbox);
                        //original font type: sans-serif
                        chkbxPref.setFontType(originalFontType);
                        chkbxPref.setTitleLeftMargin(leftMargin);
                        chkbxPref.setViewHeight(normalPreferenceHeight);
                        subtypePreferences.add(chkbxPref);
                    }
                }

                // Sorting uses SubtypeCheckBoxPreference.compareTo. If it throws, the error is
                // logged and the rows are added in whatever order the list then holds.
                try {
                    Collections.sort(subtypePreferences);
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }

                for (int j = 0; j < subtypePreferences.size(); j++) {
                    activeInputMethodsCategory.addPreference(subtypePreferences.get(j));
                }
                // Stored only when the IME has at least one subtype, so later lookups by this id
                // can return null otherwise.
                mInputMethodAndSubtypePrefsMap.put(id, subtypePreferences);
            }
            // Stops after the first IME that passes the filter, whether or not it had subtypes.
            break;
        }
        return root;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isNoSubtypesExplicitlySelected(String id) {
        // True when no checkbox for the id is checked, which includes an empty list. The map must
        // hold an entry for the id, because a null list is not handled here.
        final List<Preference> prefs = mInputMethodAndSubtypePrefsMap.get(id);
        for (final Preference pref : prefs) {
            if (!(pref instanceof CheckBoxPreference)) {
                continue;
            }
            final CheckBoxPreference chkbxPref = (CheckBoxPreference) pref;
            if (chkbxPref.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enables every checkbox of the id. With auto selection on, it also unchecks them all, saves,
     * and then checks the implicitly enabled ones. Reached from updateAutoSelectionCB.
     */
    private void setSubtypeAutoSelectionEnabled(final String id,
                                                final boolean autoSelectionEnabled) {
        final List<Preference> prefs = mInputMethodAndSubtypePrefsMap.get(id);
        for (final Preference pref : prefs) {
            if (!(pref instanceof CheckBoxPreference)) {
                continue;
            }
            pref.setEnabled(true);
            if (autoSelectionEnabled) {
                ((CheckBoxPreference) pref).setChecked(false);
            }
        }
        if (autoSelectionEnabled) {
            // The save runs while every box is unchecked, before the implicitly enabled subtypes
            // are checked again for display.
            InputMethodAndSubtypeUtil.saveInputMethodSubtypeList(this, getContentResolver(),
                    mInputMethodProperties, mHaveHardKeyboard);
            setCheckedImplicitlyEnabledSubtypes(id);
        }
    }

    /**
    * Set checked the subtype check box which is actually in effective for TextService.
    * Typically, actual effective subtypes are:
    * - subtype.overridesImplicitlyEnabledSubtype() == false
    * - If there is no such subtype, subtype that
    * subtype.overridesImplicitlyEnabledSubtype() == true
    * @param targetImiId the IME ID to be processed or null to indicate all IMEs.
    */
    private void setCheckedImplicitlyEnabledSubtypes(final String targetImiId) {
        updateImplicitlyEnabledSubtypes(targetImiId, true /* check */);
    }

    /**
    * Uncheck the subtype check boxes of IMEs without explicitly selected subtypes.
    */
    private void clearImplicitlyEnabledSubtypes(final String targetImiId) {
        updateImplicitlyEnabledSubtypes(targetImiId, false /* check */);
    }

    /**
    * Update the subtype check box.
    * Typically, actual effective subtypes are:
    * - subtype.overridesImplicitlyEnabledSubtype() == false
    * - If there is no such subtype, subtype that
    * subtype.overridesImplicitlyEnabledSubtype() == true
    * @param targetImiId the IME ID to be processed or null to indicate all IMEs.
    * @param check whether implicitly subtypes should be checked or not.
    */
    private void updateImplicitlyEnabledSubtypes(final String targetImiId, final boolean check) {
        // Acts only on IMEs that have a map entry, a non-null enabled list and no box checked. For
        // those, every box is unchecked. When check is true, a box is re-checked if its key equals
        // the id plus the hashCode of an enabled subtype, the key createPreferenceHierarchy gave
        // it.
        for (final InputMethodInfo imi : mInputMethodProperties) {
            final String id = imi.getId();
            if (targetImiId != null && !targetImiId.equals(id)) {
                continue;
            }
            final List<Preference> prefs = mInputMethodAndSubtypePrefsMap.get(id);
            final List<InputMethodSubtype> implicitlyEnabledSubtypes =
                mImm.getEnabledInputMethodSubtypeList(imi, true);
            if (prefs == null || implicitlyEnabledSubtypes == null ||
                  !isNoSubtypesExplicitlySelected(id)) {
                continue;
            }
            for (final Preference pref : prefs) {
                if (!(pref instanceof CheckBoxPreference)) {
                    continue;
                }
                final CheckBoxPreference chkbxPref = (CheckBoxPreference) pref;
                chkbxPref.setChecked(false);
                if (!check) {
                    continue;
                }
                for (final InputMethodSubtype subtype : implicitlyEnabledSubtypes) {
                    final String implicitlyEnabledSubtypePrefKey = id + subtype.hashCode();
                    if (chkbxPref.getKey().equals(implicitlyEnabledSubtypePrefKey)) {
                        chkbxPref.setChecked(true);
                        break;
                    }
                }
            }
            // The count is reset to the enabled list's size even when check is false, which is how
            // onPause's call can change mAsusSubtypeCount.
            mAsusSubtypeCount = implicitlyEnabledSubtypes.size();
        }
    }

    /**
    * Update the checked state of auto "subtypes".
    */
    private void updateAutoSelectionCB() {
        // Walks every id in the map, then makes a final pass with null to cover all IMEs.
        for (final String id : mInputMethodAndSubtypePrefsMap.keySet()) {
            setSubtypeAutoSelectionEnabled(id, isNoSubtypesExplicitlySelected(id));
        }
        setCheckedImplicitlyEnabledSubtypes(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // return whether process imi is equal to asus input method object.
    private boolean isCurrentAsusImi(InputMethodInfo imi) {
        // Both the package name and the full id must match, so an IME with the right id under
        // another package is not the target.
        return (imi.getPackageName().equals("com.teltario.ime") && mInputMethodId.equals(imi.getId()));
    }

    // set number of selected IMs to TextView
    private void setNumOfSelectedIMS(int num) {
        if (mTvNumSelectedIMS != null) {
            // Shows the number as plain decimal text, e.g. 3 becomes "3".
            mTvNumSelectedIMS.setText(Integer.toString(num));
        }
    }

    // validate selected asus input method type count
    private boolean reachMinSelectionLimitation(int number) {
        // At or below, not just below: a count of 1 already blocks removal, so at least
        // MIN_ASUS_SUBTYPE_NUM stay selected.
        return (number <= MIN_ASUS_SUBTYPE_NUM);
    }

    private void initArrayAdapter() {
        // Must exist before onResume, which clears and fills it.
        mDisplayNameOfSelectedSubtype = new CustomArrayAdapter(getActivity(),
                R.layout.simple_list_item_checked);
    }

    private void initListPopup() {
        // Modal popup anchored to the counter, listing the adapter's names. Tapping a row removes
        // that subtype unless only the minimum remain, then clicks the matching checkbox so
        // onPreferenceTreeClick handles the uncheck.
        mSelectedIMSPopup = new ListPopupWindow(getActivity(), null /*attrs*/);
        mSelectedIMSPopup.setWidth(getListPopupWidth());
        mSelectedIMSPopup.setHeight(getListPopupHeight());
        mSelectedIMSPopup.setModal(true);
        mSelectedIMSPopup.setAnchorView(mTvNumSelectedIMS);
        mSelectedIMSPopup.setAdapter(mDisplayNameOfSelectedSubtype);
        mSelectedIMSPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int count = mDisplayNameOfSelectedSubtype.getCount();
                    if (reachMinSelectionLimitation(count)) {
                        Toast.makeText(getActivity(), R.string.asus_keyboard_subtype_min_constraint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String selectedSubtype = parent.getItemAtPosition(position).toString();
                    // The name is removed here first; the later uncheck in onPreferenceTreeClick
                    // removes the same title again, which leaves the list unchanged because
                    // ArrayList.remove of an absent item returns false.
                    removeSelectedSubtypeFromListPopup(selectedSubtype);
                    updateListPopup();
                    // If no checkbox has that title, a new detached Preference is returned and
                    // clicked instead.
                    final Preference mappingPreference = findMappingPreferenceFromSubtypeTitle(selectedSubtype);
                    callOnPreferenceTreeClick(mappingPreference);
                }
            });
    }

    private int getListPopupWidth() {
        // Width is a fixed dimension resource, while the height wraps its content.
        return getActivity().getResources()
            .getDimensionPixelSize(R.dimen.locale_picker_popup_window_width);
    }

    private int getListPopupHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void callOnPreferenceTreeClick(Preference preference) {
        // Clicking through the screen toggles a checkbox and reaches onPreferenceTreeClick just as
        // a tap would.
        preference.performClick(getPreferenceScreen());
    }

    private void addSelectedSubtypeToListPopup(CheckBoxPreference chkPref) {
        addSelectedSubtypeToListPopup(chkPref.getTitle().toString());
    }

    private void addSelectedSubtypeToListPopup(String selectedSubtype) {
        // Duplicates are allowed, and remove takes out only the first equal name.
        mDisplayNameOfSelectedSubtype.add(selectedSubtype);
    }

    private void removeSelectedSubtypeFromListPopup(CheckBoxPreference chkPref) {
        removeSelectedSubtypeFromListPopup(chkPref.getTitle().toString());
    }

    private void removeSelectedSubtypeFromListPopup(String selectedSubtype) {
        mDisplayNameOfSelectedSubtype.remove(selectedSubtype);
    }

    private void clearSelectedSubtypeInListPopup() {
        // Empties the list without notifying; onResume refills it straight after.
        mDisplayNameOfSelectedSubtype.clear();
    }

    private void updateListPopup() {
        // The overridden add, remove and clear don't notify, so callers call this after changes
        // for the popup to redraw.
        mDisplayNameOfSelectedSubtype.notifyDataSetChanged();
    }

    private void showListPopup() {
        mSelectedIMSPopup.show();
    }

    private Preference findMappingPreferenceFromSubtypeTitle(String title) {
        // Matches on title text and returns the first match. The map must hold an entry for
        // mInputMethodId.
        final List<Preference> prefs = mInputMethodAndSubtypePrefsMap.get(mInputMethodId);
        for (Preference eachPreference : prefs) {
            String eachTitle = eachPreference.getTitle().toString();
            if (title.equals(eachTitle)) {
                return eachPreference;
            }
        }

        return new Preference(getActivity());
    }

    // Adapter that shows every selected subtype as a checked item.
    private class CustomArrayAdapter extends ArrayAdapter<String> {

        /**
         * Cast to Activity in getView to get its inflater, so the adapter must be built with an
         * Activity context.
         */
        Context mContext;
        int mLayoutResourceId;
        /**
         * Backing list for the overridden methods below, which use it instead of ArrayAdapter's
         * own storage.
         */
        ArrayList<String> mData = new ArrayList<String>();

        public CustomArrayAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
            mLayoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(mLayoutResourceId, parent, false);
            }

            CheckedTextView view = (CheckedTextView) convertView;
            view.setText(getItem(position));
            view.setChecked(true);
            // The check mark drawable is set again on every bind, including reused rows.
            view.setCheckMarkDrawable(getResources().getDrawable(R.drawable.checkbox_selector));

            return view;
        }

        @Override
        public String getItem(int position) {
            // Reads from mData, so positions follow the order in which names were added.
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public void add(String imiName) {
            // Unlike ArrayAdapter's own add, this does not notify the popup; call updateListPopup
            // afterwards.
            mData.add(imiName);
        }

        @Override
        public void remove(String imiName) {
            mData.remove(imiName);
        }

        @Override
        public void clear() {
            mData.clear();
        }
    }
}
