/*
 * Runs the first setup screen: a button that opens a popup list of locales, a welcome message, and
 * a hidden two-finger hold that turns on a screen reader. onAttach swaps the action bar and top
 * view backgrounds and stores the activity as mContext, which onCreateView, onActivityCreated and
 * the touch handler all use, so it must run first; onDetach puts those backgrounds back. Picking a
 * locale applies it, then either raises a shared flag or rewrites the enabled input methods. A
 * second finger going down starts a three-second timer on a background thread, and lifting any
 * finger before it fires makes turnOnTalkBack do nothing.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.internal.app.LocalePicker;
import com.teltario.setupwizard.settings.inputmethod.InputMethodAndSubtypeUtil;
import com.teltario.setupwizard.utils.AccessibilityUtils;
import com.teltario.setupwizard.utils.CheckDeviceProperty;
import com.teltario.setupwizard.utils.Constants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class WelcomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {

    /**
     * Selects which popup size getPopupWindowBorderLength returns; only WIDTH is backed by a
     * resource, and HEIGHT gives 0.
     */
    private enum PopupWindowBorder {
        WIDTH, HEIGHT;
    }

    private final static boolean DEBUG = Constants.DEBUG;
    public static final String TAG = "WelcomeFragment";
    /**
     * System property read by turnOnTalkBack for the market link; when it is unset, the default
     * link below is used.
     */
    private static final String SYSTEM_PROPERTY_MARKET_URL = "ro.screenreader.market";
    private static final String DEFAULT_SCREENREADER_MARKET_LINK = "market://search?q=pname:com.google.android.marvin.talkback";
    /**
     * Built once in onActivityCreated and given to every popup that onClick creates.
     */
    private ArrayAdapter<LocalePicker.LocaleInfo> mAdapter;
    /**
     * Replaced on each click of the picker; onItemClick dismisses whichever popup is current.
     */
    private ListPopupWindow mLocalePopup;
    private Context mContext;
    private Button mLocalePicker;
    private View mAnchorView = null;
    private ActionBar mActionBar = null;
    private TextView mWelcomeText, mTopView;
    /**
     * Created lazily on the first qualifying gesture as a daemon timer, so its thread does not
     * keep the process alive; onDetach cancels and clears it.
     */
    private Timer talkBackTimer = null;
    /**
     * Stays null until the first qualifying gesture; turnOnTalkBack uses it from the timer thread
     * to record that the screen reader was turned on.
     */
    private SharedPreferences sp = null;
    /**
     * Written on the UI thread by onTouch and read on the timer thread by turnOnTalkBack, hence
     * volatile.
     */
    private volatile boolean isMotionUp = false;
    /**
     * Holds at most one pending task, because each new gesture cancels the previous task before
     * scheduling another.
     */
    private TalkBackTimerTask timerTask = null;
    /**
     * Static, so it outlives fragment re-creation; onActivityCreated clears it after the single
     * time-zone update.
     */
    public static boolean sIsFirstRun = false;
    /**
     * Cached in onActivityCreated and read by onItemClick to choose between raising a flag and
     * rewriting the input method setting.
     */
    private static boolean isNewIme = false;

    /**
     * Runs on the Timer's background thread, not on the UI thread.
     */
    class TalkBackTimerTask extends TimerTask {

        @Override
        public void run() {
            turnOnTalkBack();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        mActionBar = activity.getActionBar();
        mTopView = activity.findViewById(R.id.top_view);
        // Only a visible top view is made transparent; onDetach restores the theme color under the
        // same condition.
        if (mTopView != null && mTopView.getVisibility() != View.GONE) {
            mTopView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (mActionBar != null) {
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_mainpage_actionbar_welcome));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (DEBUG) Log.i(TAG, "display WelcomeFragment");

        LinearLayout layout = ((Activity) mContext).findViewById(R.id.layout_root);
        layout.setBackground(getResources().getDrawable(R.drawable.asus_mainpage_bg));

        View fragView = inflater.inflate(R.layout.welcome_fragment, container, false);
        mLocalePicker = fragView.findViewById(R.id.locale_picker);
        mLocalePicker.setOnClickListener(this);
        mWelcomeText = fragView.findViewById(R.id.welcome_text);
        mAnchorView = fragView.findViewById(R.id.anchor_view);
        // Registers a one-shot layout listener, because the welcome text's line count is only
        // known after layout.
        setWelcomeMsgAreaMargin(fragView);
        // Listens on the whole fragment view so the multi-finger gesture is caught anywhere on the
        // screen.
        fragView.setOnTouchListener(this);
        return fragView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A pending TalkBack task needs the activity, so it goes with it.
        if (talkBackTimer != null) {
            talkBackTimer.cancel();
            talkBackTimer = null;
        }
        // Undoes the background changes made in onAttach.
        if (mTopView != null && mTopView.getVisibility() != View.GONE) {
            mTopView.setBackgroundColor(getResources().getColor(R.color.theme_color));
        }

        if (mActionBar != null) {
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.asus_mainpage_actionbar));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mAdapter = LocalePicker.constructAdapter(mContext, R.layout.custom_locale_picker_item, R.id.locale);
        // Looked up by name in the platform's resources; the code and name arrays are parallel, so
        // code i is shown as name i by getDisplayName.
        String[] specialLocaleCodes = getResources().getStringArray(
            getResources().getIdentifier("special_locale_codes", "array", "android"));
        String[] specialLocaleNames = getResources().getStringArray(
            getResources().getIdentifier("special_locale_names", "array", "android"));

        mLocalePicker.setText(toTitleCase(getDisplayName(Locale.getDefault(), specialLocaleCodes, specialLocaleNames)));
        // The time zone follows the locale only on the first show after a fresh start, so a later
        // visit does not override a zone the user chose.
        if(sIsFirstRun) {
            setTimezone(Locale.getDefault().toString());
            sIsFirstRun = false;
        }
        // Only the fourth entry is used, so the array needs at least four items or this throws
        // ArrayIndexOutOfBoundsException.
        String[] welcomeMessages = getResources().getStringArray(R.array.welcome_messages);
        mWelcomeText.setText(welcomeMessages[3]);

        isNewIme = CheckDeviceProperty.isNewIMEInterface(mContext);
    }

    /**
     * After the first layout pass, if the welcome text wraps to two or more lines, the message
     * area gets the larger top and bottom margins from the _2 dimensions, with left and right set
     * to 0. The listener removes itself, so the check runs once and later text changes do not redo
     * it.
     */
    private void setWelcomeMsgAreaMargin(final View fragView) {
        if (mWelcomeText != null) {
            final TextView tv = mWelcomeText;
            ViewTreeObserver vto = tv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (tv.getLineCount() >= 2) {
                        View msgArea = fragView.findViewById(R.id.welcome_message_area);
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) msgArea.getLayoutParams();
                        int topMargin = (int) getActivity().getResources().getDimension(
                                R.dimen.welcome_message_area_padding_top_2);
                        int bottomMargin = (int) getActivity().getResources().getDimension(
                                R.dimen.welcome_message_area_padding_bottom_2);
                        mlp.setMargins(0, topMargin, 0, bottomMargin);
                        msgArea.setLayoutParams(mlp);
                    }

                    ViewTreeObserver obs = tv.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);

                }

            });
        }
    }

    private int getPopupWindowBorderLength(PopupWindowBorder border) {
        if (border == PopupWindowBorder.WIDTH) {
            return mContext.getResources().getDimensionPixelSize(R.dimen.locale_picker_popup_window_width);
        }
        // HEIGHT and any other value fall through to 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.locale_picker:
            // Each click builds a new popup of mAdapter's locales, sized by the width dimension
            // and anchored under mAnchorView; being modal, it takes outside touches instead of
            // passing them to views beneath it.
            mLocalePopup = new ListPopupWindow(mContext,null);
            mLocalePopup.setWidth(getPopupWindowBorderLength(PopupWindowBorder.WIDTH));
            mLocalePopup.setAnchorView(mAnchorView);
            mLocalePopup.setAdapter(mAdapter);
            mLocalePopup.setOnItemClickListener(this);
            mLocalePopup.setModal(true);
            mLocalePopup.show();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalePicker.LocaleInfo info = (LocalePicker.LocaleInfo)parent.getItemAtPosition(position);
        Locale locale = info.getLocale();

        mLocalePicker.setText(info.toString());
        LocalePicker.updateLocale(locale);

        // With the new interface, only the shared flag is set, for other code to act on; otherwise
        // the enabled input methods are rewritten here.
        if (isNewIme) {
            Constants.hasModifiedDefaultLanguage = true;
        } else {
            resetIMEWithSysLanguage();
        }

        mLocalePopup.dismiss();
    }

    /**
     * Finds the input method with the given package and id, reads the map of enabled methods to
     * their subtype sets, and puts an empty set for that id, which also adds the method if it was
     * absent. It writes the rebuilt string to ENABLED_INPUT_METHODS. Only the first match is
     * handled, nothing is written when none matches, and any exception is logged and swallowed, so
     * the locale change in onItemClick still completes.
     */
    private void resetIMEWithSysLanguage(){
        try{
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> inputMethodProperties = imm.getInputMethodList();

            for (int i = 0; i < inputMethodProperties.size(); ++i) {
                InputMethodInfo imi = inputMethodProperties.get(i);
                String imeId = imi.getId();
                ContentResolver resolver = getActivity().getContentResolver();

                if(imi.getPackageName().equals("com.teltario.ime") && "com.teltario.ime/.IME".equals(imeId)){
                    HashMap<String, HashSet<String>> enabledIMEAndSubtypesMap = InputMethodAndSubtypeUtil.getEnabledInputMethodsAndSubtypeList(resolver);
                    enabledIMEAndSubtypesMap.put(imeId, new HashSet<String>());

                    StringBuilder builder = new StringBuilder();
                    InputMethodAndSubtypeUtil.buildInputMethodsAndSubtypesString(builder, enabledIMEAndSubtypesMap);
                    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, builder.toString());
                    break;
                }
            }

        }catch(Exception e){
            Log.w(TAG, "resetIMEWithSysLanguage failed", e);
        }
    }

    /**
     * Takes a locale string such as "en_US" and sets the mapped time zone through AlarmManager
     * only when it differs from the current default; with no mapping it only logs a warning.
     */
    private void setTimezone(String locale) {
        String currentTimeZone = TimeZone.getDefault().getID();
        String localeMapping = getTimezoneMapping(locale);
        if (localeMapping != null) {
            if (!currentTimeZone.equals(localeMapping)) {
                AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarm.setTimeZone(localeMapping);
                if (DEBUG) Log.i(TAG, "set timezone: " + localeMapping);
            }
        } else {
            Log.w(TAG, "timezone = null");
        }
    }

    /**
     * Walks the XML events, and for each Mapping start tag compares attribute 0 with lang and
     * returns attribute 1, so matching depends on attribute order, not attribute names. The first
     * match wins. Parse and read errors are logged and give null, just like no match, and
     * try-with-resources closes the parser on every path.
     */
    private String getTimezoneMapping(String lang) {
        try (XmlResourceParser xrp = mContext.getResources()
                    .getXml(R.xml.timezonemapping)) {
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    if (xrp.getName().equals("Mapping")) {
                        if (lang.equals(xrp.getAttributeValue(0))) {
                            return xrp.getAttributeValue(1);
                        }
                    }
                }
                xrp.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (IOException e) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }
        return null;
    }

    /**
     * Upper-cases only the first char, so "français (France)" becomes "Français (France)"; an
     * empty string is returned unchanged.
     */
    private static String toTitleCase(String s) {
        if (s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Returns the special name when the locale's toString equals a listed code; otherwise it
     * returns the locale named in its own language, so Locale.FRANCE gives "français (France)".
     */
    private static String getDisplayName(
            Locale l, String[] specialLocaleCodes, String[] specialLocaleNames) {
        String code = l.toString();
        for (int i = 0; i < specialLocaleCodes.length; i++) {
            if (specialLocaleCodes[i].equals(code)) {
                return specialLocaleNames[i];
            }
        }
        return l.getDisplayName(l);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits, which would otherwise keep POINTER_DOWN and
        // POINTER_UP from matching their cases.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            isMotionUp = false;
            Log.d(TAG, "MotionEvent.ACTION_DOWN");
            break;
        // Falls through, so a last finger lifting and an extra finger lifting both set isMotionUp.
        case MotionEvent.ACTION_UP:
            Log.d(TAG, "MotionEvent.ACTION_UP");
        case MotionEvent.ACTION_POINTER_UP:
            isMotionUp = true;
            Log.d(TAG, "MotionEvent.ACTION_POINTER_UP");
            break;
        // A second finger going down starts the countdown to turnOnTalkBack.
        case MotionEvent.ACTION_POINTER_DOWN:
            isMotionUp = false;
            Log.d(TAG, "MotionEvent.ACTION_POINTER_DOWN");
            sp = mContext.getSharedPreferences("sp_talkback_name", Context.MODE_PRIVATE);
            // True once turnOnTalkBack has enabled the screen reader, and then no timer is
            // scheduled.
            boolean isTurnOnTalkBack = sp.getBoolean("sp_talkback__value", false);
            // When the property is unset, the default "countrycode" does not contain "US", so only
            // the SKU checks can pass.
            String countryCode = SystemProperties.get("ro.config.versatility", "countrycode");
            if (CheckDeviceProperty.isSpecificSKU("ATT") || countryCode.contains("US") || CheckDeviceProperty.isSpecificSKU("US")) {
                Log.d(TAG,"isTurnOnTalkBack value is:" + String.valueOf(isTurnOnTalkBack));
                if (!isTurnOnTalkBack) {
                    if (talkBackTimer == null) {
                        talkBackTimer = new Timer(true);
                    }
                    // Cancelling the old task restarts the wait, so each new second finger gives a
                    // fresh three seconds.
                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }
                    timerTask = new TalkBackTimerTask();
                    // 3 * 1000 = 3000 ms after the gesture.
                    talkBackTimer.schedule(timerTask, 3 * DateUtils.SECOND_IN_MILLIS);
                }
            }
            break;
        default:
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    /**
     * Runs on the timer thread three seconds after the gesture; if a finger lifted in the meantime
     * it only logs. Otherwise it clears a setup system property, and if some activity can handle
     * the market link (the intent is only resolved, never started), it adds the screen reader to
     * the enabled accessibility services, switches accessibility on and records this in
     * preferences.
     */
    private void turnOnTalkBack(){
        if (isMotionUp) {
            Log.d(TAG, "isMotionUp value is:" + String.valueOf(isMotionUp));
        } else {
            try{
                // A failure to set the property is ignored, so enabling the screen reader still
                // goes ahead.
                SystemProperties.set("persist.sys.setupwizard.active", "false");
            }catch(Exception e){
            }

            String screenreaderMarketLink = SystemProperties.get(SYSTEM_PROPERTY_MARKET_URL, DEFAULT_SCREENREADER_MARKET_LINK);
            Log.d(TAG, "screenreaderMarketLink is:" + screenreaderMarketLink);
            Uri marketUri = Uri.parse(screenreaderMarketLink);
            Log.d(TAG, "marketUri is:" + marketUri.toSafeString());
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            if (mContext.getPackageManager().resolveActivity(marketIntent, 0) != null) {
                //Turn on the accessibility and Talkback service by default.
                Set<ComponentName> enabledServices = AccessibilityUtils.getEnabledServicesFromSettings(getActivity());
                // Writing 1 to ACCESSIBILITY_ENABLED turns accessibility on.
                final int userState = 1;
                final int accessibilityEnabled = Settings.Secure.getInt(mContext.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED, 0);
                Log.d(TAG, "accessibilityEnabled is:" + Integer.toString(accessibilityEnabled));
                // This is an identity check against the shared immutable empty set, which is
                // swapped for a mutable set so the add below can succeed.
                if (enabledServices == Collections.<ComponentName>emptySet()) {
                    enabledServices = new HashSet<ComponentName>();
                    Log.d(TAG, "enabledServices is emptry");
                }
                final ComponentName talkbackComponent = new ComponentName("com.google.android.marvin.talkback", "com.google.android.marvin.talkback.TalkBackService");
                // Being a set, it keeps the component once even if it was already enabled.
                enabledServices.add(talkbackComponent);

                Iterator<ComponentName> iterator = enabledServices.iterator();
                while (iterator.hasNext()) {
                    Log.d(TAG, iterator.next().flattenToString());
                }

                // Joins the names with ':' and then drops the trailing colon, so services "a/.A"
                // and "b/.B" become "a/.A:b/.B".
                StringBuilder enabledServicesBuilder = new StringBuilder();
                iterator = enabledServices.iterator();
                while (iterator.hasNext()) {
                    final ComponentName enabledService = iterator.next();
                    enabledServicesBuilder.append(enabledService.flattenToString());
                    enabledServicesBuilder.append(':');
                }

                final int enabledServicesBuilderLength = enabledServicesBuilder.length();
                if (enabledServicesBuilderLength > 0) {
                    enabledServicesBuilder.deleteCharAt(enabledServicesBuilderLength - 1);
                }
                Log.d(TAG, "enabledServicesBuilder is:" + enabledServicesBuilder.toString());
                Settings.Secure.putString(mContext.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        enabledServicesBuilder.toString());
                Settings.Secure.putInt(mContext.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED, userState);
                // Once saved, later gestures see true and schedule nothing; commit writes
                // synchronously, which is acceptable here because this runs on the timer thread.
                if (sp != null) {
                    sp.edit().putBoolean("sp_talkback__value", true).commit();
                }
            } else {
                Log.d(TAG, "the talkback is not installed in current device!");
            }
        }
    }

}
