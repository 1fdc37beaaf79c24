/*
 * Runs the welcome screen of the setup wizard. It shows the current locale on a button, and a
 * popup list lets the user switch the system locale and, when sApplyTimeZone is set, the time zone
 * at creation. A "hasChosenLocale" preference records an explicit choice, so onResume only
 * re-applies the system locale until the user picks one. A second finger touching the screen in
 * some regions schedules a WelcomeTimerTask after three seconds. enableTalkback adds the screen
 * reader to the enabled accessibility services unless a finger was lifted in between. There are
 * also helpers for the in-call screen and the emergency dialer.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.internal.app.LocalePicker;
import com.android.internal.app.LocalePicker.LocaleInfo;
import com.teltario.setupwizard.settings.inputmethod.InputMethodSettings;
import com.teltario.setupwizard.util.AccessibilityServices;
import com.teltario.setupwizard.util.SetupConstants;
import com.teltario.setupwizard.util.SetupUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WelcomeActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String                 TAG = "[SUW] WelcomeActivity";
    private static final boolean                DEBUG = SetupConstants.DEBUG;

    /**
     * Static switch read only in onCreate. When true, the locale shown at start also chooses the
     * time zone.
     */
    public static boolean                       sApplyTimeZone = false;

    private ActionBar                           mActionBar = null;
    private Button                              localeButton;
    private ArrayAdapter<LocaleInfo>            localeAdapter;
    private ImageView                           hintImage, nextImage;
    private ListPopupWindow                     localePopup;
    private SharedPreferences                   prefs;
    private TextView                            summaryText;
    private TextView                            headerText;
    private View                                anchorView = null;
    /**
     * Set in onCreate from SetupUtils. It decides what onItemClick does after a locale is picked.
     */
    private static boolean mSpecialRegion = false;

    /**
     * Only WIDTH is handled and is read from a dimension resource. HEIGHT falls through and gives
     * 0.
     */
    private int getPopupBorderSize(PopupWindowBorder borderType) {
        int value = 0;
        switch (borderType) {
        case WIDTH: value = getResources().getDimensionPixelSize(R.dimen.list_popup_content_width); break;
        }

        return value;
    }

    /**
     * Looks up the locale's toString, such as "fr_CA", in the locales array, and returns the entry
     * at the same index in values. When there is no match, it uses the locale's own display name
     * in its own language. The two arrays must be parallel and at least as long as each other.
     */
    private static String getLocaleDisplayName(Locale inLocale, String[] locales, String[] values) {
        String localeName = inLocale.toString();
        for (int i = 0; i < locales.length; i++) {
          if (locales[i].equals(localeName)) {
            return values[i];
          }
        }

        return inLocale.getDisplayName(inLocale);
    }

    private void initViews() {
        headerText = findViewById(R.id.header_text);
        // Makes the header as tall as the status bar and action bar together, as the base class
        // reports them.
        headerText.setHeight(getStatusBarHeight() + getActionBarHeight());

        localeButton = findViewById(R.id.locale);
        localeButton.setOnClickListener(this);

        summaryText = findViewById(R.id.summary_text);

        anchorView = findViewById(R.id.footer_container);
        hintImage = findViewById(R.id.hint_image);
        nextImage = findViewById(R.id.next_image);

        // Lets the drawable flip in right-to-left layouts.
        hintImage.getDrawable().setAutoMirrored(true);
        hintImage.setOnClickListener(new HintClickListener(this));
        nextImage.setOnClickListener(new NextClickListener(this));
    }

    /**
     * Get TelecomManager from the current context.
     */
    private TelecomManager getTelecomManager() {
        return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
    }

    final void showInCallScreenOff() {
        // Brings up the ongoing call's screen with the dialpad hidden.
        getTelecomManager().showInCallScreen(false /* showDialpad */);
    }

    /**
     * Launch Emergency Dialer to make emergency calls.
     */
    final void launchEmergencyDialer() {
        Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        // Starts the dialer in a new task kept out of recents, since it is launched from the
        // wizard, not a normal app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Get the locale of the current configuration, otherwise the default locale.
     */
    private Locale getCurrentLocale() {
        Locale currentLocale;
        try {
            // Asks the activity manager for the system-wide configuration, rather than this
            // activity's resources, so that a locale changed elsewhere is seen.
            Configuration configuration = ActivityManagerNative.getDefault().getConfiguration();
            currentLocale = configuration.locale;
            // If no known locale was found don't break things even more by
            // returning null
            if (currentLocale == null) {
                currentLocale = Locale.getDefault();
            }
        } catch (RemoteException e) {
            // We cant do here... Just return the default locale
            currentLocale = Locale.getDefault();
        }
        return currentLocale;
    }

    /**
     * Looks for the one installed input method whose package and id match the two literals below.
     * It adds that method, with an empty subtype set, to the enabled-methods map read from secure
     * settings, and writes the rebuilt string back. Methods already enabled stay in the map. It
     * stops after the first match, and any exception leaves the settings as they were.
     */
    private void enableAsusIme() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> imis = imm.getInputMethodList();
            for (int index = 0; index < imis.size(); index++) {
                InputMethodInfo imi = imis.get(index);
                String id = imi.getId();
                ContentResolver resolver = this.getContentResolver();

                // B.1 check input method package name
                if (!imi.getPackageName().equals("com.teltario.ime")) {
                    continue;
                }

                // B.2 check input method keyboard
                if (!"com.teltario.ime/.IME".equals(id)) {
                    continue;
                } else {
                    HashMap<String, Set<String>> enabledInputMethodsAndSubtypes
                            = InputMethodSettings.getEnabledInputMethodsAndSubtypes(resolver);
                    final Set<String> enabledSubtypesForEnabledImes = new HashSet<String>();

                    // An empty subtype set enables the method without naming any particular
                    // subtypes.
                    enabledInputMethodsAndSubtypes.put(id, enabledSubtypesForEnabledImes);
                    StringBuilder builder = new StringBuilder();
                    InputMethodSettings.buildInputMethodsAndSubtypesString(builder,
                            enabledInputMethodsAndSubtypes);
                    Settings.Secure.putString(resolver,
                            Settings.Secure.ENABLED_INPUT_METHODS, builder.toString());
                    return;
                }
            }
        } catch (Exception ex) {
            // do nothing.
        }
    }

    /**
     * Set false by a first or second finger going down and true when any finger lifts.
     * enableTalkback does nothing while it is true.
     */
    private volatile boolean isMotionUp = false;
    /**
     * A daemon timer created on the first qualifying two-finger touch and cancelled in onDestroy.
     */
    private Timer timer=null;

    /**
     * At most one task is pending: a new two-finger touch cancels the old one before scheduling
     * again.
     */
    private WelcomeTimerTask task=null;
    /**
     * Null until the first second-finger touch. enableTalkback only records its result when this
     * is set.
     */
    private SharedPreferences mSp  = null;

    /**
     * Turns on TalkBack.
     */
    final void enableTalkback() {
        if (isMotionUp) {
            Log.d("[SUW] WelcomeActivity","isMotionUp value is:" + String.valueOf(isMotionUp));
            return;
        }
        SetupConstants.setSetupWizardActive(false);
        // The store link comes from a system property, with the literal as the default. It is only
        // used to check that some activity can handle it.
        String screenreaderMarketLink = SystemProperties.get("ro.screenreader.market",
                "market://search?q=pname:com.google.android.marvin.talkback");
        Log.d("[SUW] WelcomeActivity","screenreaderMarketLink is:" + screenreaderMarketLink);
        Uri marketUri = Uri.parse(screenreaderMarketLink);
        Log.d("[SUW] WelcomeActivity","marketUri is:" + marketUri.toSafeString());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        if (getPackageManager().resolveActivity(marketIntent,0) != null) {
            Set<ComponentName> enabledServices = AccessibilityServices.getEnabledServicesFromSettings(WelcomeActivity.this);
            Log.d("[SUW] WelcomeActivity","accessibilityEnabled is:"+Integer.toString(Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0)));
            // When the helper returns the shared empty set, which cannot be added to, a new set
            // replaces it.
            if (enabledServices==Collections.<ComponentName>emptySet()) {
                enabledServices=new HashSet<ComponentName>();
                Log.d("[SUW] WelcomeActivity","enabledServices is emptry");
            }
            // Adding to a set leaves it unchanged when the service is already enabled.
            enabledServices.add(new ComponentName("com.google.android.marvin.talkback",
                    "com.google.android.marvin.talkback.TalkBackService"));
            for (ComponentName cn:enabledServices) {
                Log.d("[SUW] WelcomeActivity",cn.flattenToString());
            }
            StringBuilder enabledServicesBuilder = new StringBuilder();

            for (ComponentName enabledService : enabledServices) {
                enabledServicesBuilder.append(enabledService.flattenToString());
                enabledServicesBuilder.append(':');
            }

            final int enabledServicesBuilderLength = enabledServicesBuilder.length();
            // Each entry is followed by ':'. Removing the last character turns "a/.A:b/.B:" into
            // "a/.A:b/.B", the form the secure setting stores.
            if (enabledServicesBuilderLength > 0) {
                enabledServicesBuilder.deleteCharAt(enabledServicesBuilderLength - 1);
            }
            Log.d("[SUW] WelcomeActivity","enabledServicesBuilder is:"+enabledServicesBuilder.toString());
            // TalkBack joins the services already enabled.
            Settings.Secure.putString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    enabledServicesBuilder.toString());
            Settings.Secure.putInt(getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            if (mSp != null) {
                // Records that the screen reader was turned on, so later two-finger touches no
                // longer schedule the task.
                mSp.edit().putBoolean("sp_talkback__value", true).commit();
            }
        } else {
            Log.d("[SUW] WelcomeActivity","the talkback is not installed in current device!");
        }
    }

    /**
     * Set system timezone.
     */
    private void applyTimeZone(String localeName) {
        // Different language may have same time zones
        // And the same language may have different time zones
        // when it runs on different device
        // Here look up the timezone from timezones.xml
        String defaultTimezone = TimeZone.getDefault().getID();
        // Returns null when the timezones file has no mapping or can't be read. The zone is only
        // set when it differs from the current default, so reselecting the same locale makes no
        // system call.
        String timezone = lookupTimeZoneId(localeName);

        if (timezone != null) {
            if (!defaultTimezone.equals(timezone)) {
                AlarmManager am = (AlarmManager) WelcomeActivity.this
                        .getSystemService(ALARM_SERVICE);
                am.setTimeZone(timezone);

                if (DEBUG)
                    Log.i(TAG, "set timezone: " + timezone);
            }
        } else {
            Log.w(TAG, "timezone = " + null);
        }
    }

    /**
     * Lookup time zone id from the timezones file.
     */
    private String lookupTimeZoneId(String localeName) {
        // Walks every parse event. A START_TAG named Mapping whose first attribute equals
        // localeName gives its second attribute, so the file's attribute order matters. The
        // try-with-resources closes the parser on every exit. Parse or read errors are logged, and
        // null is returned.
        try (XmlResourceParser xrp = this.getResources().getXml(R.xml.timezones)) {
            while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlPullParser.START_TAG
                        && xrp.getName().equals("Mapping")
                        && localeName.equals(xrp.getAttributeValue(0))) {
                    return xrp.getAttributeValue(1);
                }

                xrp.next();
            }
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }

        return null;
    }

    /**
     * @return true if a call is in progress.
     */
    final boolean isInEmergencyCall() {
        return getTelecomManager().isInCall();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so the activity's default key-down
        // handling never runs here.
        return false;
    }

    /**
     * Upper-cases only the first character. For example, "english" becomes "English", an already
     * upper-case start is returned as it is, and "" stays "".
     */
    private static String capitalize(String s) {
        if (s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locale:
                // The popup is built once, on the first tap, and then reused, so the adapter,
                // anchor and width are fixed from then on.
                if (localePopup == null) {
                    localePopup = new ListPopupWindow(this, null);

                    localePopup.setWidth(
                            getPopupBorderSize(PopupWindowBorder.WIDTH));
                    localePopup.setAnchorView(anchorView);

                    localePopup.setAdapter(localeAdapter);
                    localePopup.setOnItemClickListener(this);
                    // Modal, so touches outside close the popup instead of reaching the screen.
                    localePopup.setModal(true);
                }
                localePopup.show();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pushes the new configuration into the resources before the texts and image are set
        // again, so they load in the new locale.
        getResources().updateConfiguration(newConfig, null);

        summaryText.setText(R.string.welcome);
        nextImage.setImageResource(R.drawable.ic_cfwd_normal_l);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "display WelcomeActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_welcome);

        initViews();

        // 1. construct locale picker adapter
        localeAdapter = LocalePicker.constructAdapter(this, R.layout.locale_cell, R.id.locale_name);

        // 2. special locale's name might be different when locale changes
        String[] specialLocaleCodes = getResources().getStringArray(
                getResources().getIdentifier("special_locale_codes", "array", "android"));
        String[] specialLocaleNames = getResources().getStringArray(
                getResources().getIdentifier("special_locale_names", "array", "android"));

        // Shows the current default locale, with the special-name override and a capital first
        // letter.
        localeButton.setText(capitalize(getLocaleDisplayName(Locale.getDefault(),
                specialLocaleCodes, specialLocaleNames)));
        localeButton.getBackground().setAutoMirrored(true);

        // Holds "hasChosenLocale", read in onResume and set in onItemClick.
        prefs = getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE);

        if (sApplyTimeZone) {
            applyTimeZone(Locale.getDefault().toString());
        }
        summaryText.setText(R.string.welcome);
        mSpecialRegion = SetupUtils.isSpecialRegion(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No gesture can finish once the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        if (headerText != null && headerText.getVisibility() != View.GONE) {
            // Restores the header and action bar colours that onResume made transparent, for the
            // screens that follow.
            headerText.setBackgroundColor(this.getResources().getColor(R.color.action_bar_text));
        }
        if (mActionBar != null) {
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_actionbar_bg));
        }
        if (localePopup != null) {
            if (localePopup.isShowing()) localePopup.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        localePopup.dismiss();

        LocaleInfo li = (LocaleInfo) parent.getItemAtPosition(position);
        Locale locale = li.getLocale();

        localeButton.setText(li.toString());

        // Changes the system-wide locale. The activity is then refreshed through
        // onConfigurationChanged.
        LocalePicker.updateLocale(locale);

        // Marks the choice, so onResume stops replacing it with the system locale.
        prefs.edit().putBoolean("hasChosenLocale", true).apply();
        if (mSpecialRegion) {
            // In a special region the choice only allows cancelling. Elsewhere it enables the
            // input method chosen in enableAsusIme.
            SetupConstants.sAllowCancel = true;
        } else {
            enableAsusIme();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActionBar = getActionBar();
        if (!prefs.getBoolean("hasChosenLocale", false)) {
            // Until the user picks a locale, each resume re-applies the system's current locale.
            LocalePicker.updateLocale(getCurrentLocale());
        }
        if (mActionBar != null) {
            // The welcome screen uses a transparent bar with no title or home controls. onDestroy
            // puts the solid background back.
            mActionBar.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.ic_actionbar_bg_transparent));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Hides the hint button on devices where SetupUtils reports that hints are not supported.
        if (!SetupUtils.isHintSupported(this)) {
            if (hintImage != null) {
                hintImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* A second finger put down schedules turning on TalkBack after three seconds. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index, so a second or later finger maps to the POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMotionUp = false;
                Log.d("[SUW] WelcomeActivity","MotionEvent.ACTION_DOWN");
                break;

            case MotionEvent.ACTION_UP:
                Log.d("[SUW] WelcomeActivity","MotionEvent.ACTION_UP");
            // ACTION_UP falls through to here, so lifting the last finger or any other finger both
            // set isMotionUp.
            case MotionEvent.ACTION_POINTER_UP:
                isMotionUp = true;
                Log.d("[SUW] WelcomeActivity","MotionEvent.ACTION_POINTER_UP");
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                isMotionUp = false;
                Log.d("[SUW] WelcomeActivity","MotionEvent.ACTION_POINTER_DOWN");

                mSp = this.getSharedPreferences("sp_talkback_name", Context.MODE_PRIVATE);
                boolean isTurnOnTalkBack = mSp.getBoolean("sp_talkback__value", false);
                // The property's default, "countrycode", never contains "US", so without the
                // property only the two SKU checks can pass.
                String locations = SystemProperties.get("ro.config.versatility", "countrycode");
                if (SetupUtils.isSku("ATT")
                        || locations.contains("US")
                        || SetupUtils.isSku("US")) {
                    Log.d("[SUW] WelcomeActivity", "isTurnOnTalkBack value is:" + String.valueOf(isTurnOnTalkBack));
                    if (!isTurnOnTalkBack) {
                        if (timer == null) {
                            timer = new Timer(true);
                        }
                        if (task != null) {
                            task.cancel();
                            task = null;
                        }
                        task = new WelcomeTimerTask(this);
                        // Fires after 3 * 1000 = 3000 ms unless another second-finger touch
                        // cancels it first.
                        timer.schedule(task, 3 * 1000);
                    }
                }
                break;
        }

        // Consumes every touch event, whichever action it carries.
        return true;
    }
}
