/*
 * Builds five rows that save nothing themselves and all report their clicks here. Checkbox clicks
 * write their system setting at once, while picker results go through choose into mOffset.
 * chosenTime and updateRows read that offset, so the summaries keep moving with the clock. The
 * zone row does nothing until a listener is set, and nothing reaches the clock until the host
 * calls setTimeAndDate.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.teltario.setupwizard.preferences.DateTimeCheckBoxPreference;
import com.teltario.setupwizard.preferences.DateTimePreference;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date and time page: automatic time, date, time, time zone and 24-hour format. The chosen date
 * and time are kept as an offset from the clock and applied by setTimeAndDate when the page is
 * left; the time zone row opens the zone picker through OnTimeZoneSetupListener.
 */
public class DateTimeFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    public static final String TAG = "DateTimeFragment";
    public static boolean sIsFirstRun = false;

    public interface OnTimeZoneSetupListener {
        void onTimeZoneSetup();
    }

    private OnTimeZoneSetupListener mListener;
    /**
     * Milliseconds from the clock to the chosen moment; 0 until a picker returns, so chosenTime is
     * simply now.
     */
    private long mOffset;
    /**
     * Set by choose and cleared only after setTimeAndDate applies the offset; it stops an
     * untouched page from resetting the clock.
     */
    private boolean mChosen;
    private DateTimeCheckBoxPreference mAutoTime;
    private DateTimeCheckBoxPreference mTimeFormat;
    private DateTimePreference mDate;
    private DateTimePreference mTime;
    private DateTimePreference mZone;

    public void setOnTimeZoneSetupListener(OnTimeZoneSetupListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        mAutoTime = new DateTimeCheckBoxPreference(context);
        mDate = new DateTimePreference(context);
        mTime = new DateTimePreference(context);
        mZone = new DateTimePreference(context);
        mTimeFormat = new DateTimeCheckBoxPreference(context);
        // rows and titles pair by index, so both arrays must keep the same length and order.
        Preference[] rows = { mAutoTime, mDate, mTime, mZone, mTimeFormat };
        int[] titles = { R.string.date_time_auto, R.string.date_time_set_date,
                R.string.date_time_set_time, R.string.date_time_set_timezone,
                R.string.date_time_24hour };
        for (int i = 0; i < rows.length; i++) {
            rows[i].setTitle(titles[i]);
            // Not persistent: the page stores nothing in shared preferences and takes its state
            // from system settings in onResume.
            rows[i].setPersistent(false);
            rows[i].setOnPreferenceClickListener(this);
            root.addPreference(rows[i]);
        }
        setPreferenceScreen(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.date_time_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // Back on this page: a recreate replays no zone picker.
        SetupWizardLauncherActivity.sSwitchDateTimeFrag = 0;
        mAutoTime.setChecked(isAutoTime(getActivity()));
        mTimeFormat.setChecked(DateFormat.is24HourFormat(getActivity()));
        updateRows();
    }

    private static boolean isAutoTime(Context context) {
        // A missing AUTO_TIME value reads as 0, so automatic time counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0)
                != 0;
    }

    private Calendar chosenTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + mOffset);
        return calendar;
    }

    private void updateRows() {
        Calendar now = chosenTime();
        mDate.setSummary(DateFormat.getDateFormat(getActivity()).format(now.getTime()));
        mTime.setSummary(DateFormat.getTimeFormat(getActivity()).format(now.getTime()));
        mZone.setSummary(TimeZone.getDefault().getDisplayName());
        // Date and time are editable only while automatic time is off, the case in which
        // setTimeAndDate will apply a choice.
        mDate.setEnabled(!mAutoTime.isChecked());
        mTime.setEnabled(!mAutoTime.isChecked());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Calendar now = chosenTime();
        // Exactly one branch runs per click; a zone click with no listener set falls through and
        // only refreshes the rows.
        if (preference == mAutoTime) {
            Settings.Global.putInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME,
                    mAutoTime.isChecked() ? 1 : 0);
        } else if (preference == mTimeFormat) {
            Settings.System.putString(getActivity().getContentResolver(),
                    Settings.System.TIME_12_24, mTimeFormat.isChecked() ? "24" : "12");
        } else if (preference == mDate) {
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes unchanged;
            // e.g. March is 2 both ways.
            new DatePickerDialog(getActivity(), this, now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        } else if (preference == mTime) {
            new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())).show();
        } else if (preference == mZone && mListener != null) {
            mListener.onTimeZoneSetup();
        }
        updateRows();
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar chosen = chosenTime();
        // Only year, month and day change; hour, minute and seconds carry over from the current
        // chosen moment.
        chosen.set(year, month, day);
        choose(chosen);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar chosen = chosenTime();
        chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
        chosen.set(Calendar.MINUTE, minute);
        choose(chosen);
    }

    private void choose(Calendar chosen) {
        // Example: choosing 10:00 at 9:30 stores +30 minutes; at 9:40 chosenTime reads 10:10, and
        // that is what setTimeAndDate would set.
        mOffset = chosen.getTimeInMillis() - System.currentTimeMillis();
        mChosen = true;
        // A picker can return after the fragment is detached; updateRows needs getActivity, so the
        // refresh is skipped then while the offset is still kept.
        if (isAdded()) {
            updateRows();
        }
    }

    /**
     * Sets the clock to the chosen date and time, if the user chose one and automatic time is off.
     */
    public void setTimeAndDate(Context context) {
        // While automatic time is on, the choice is kept with mChosen still true, so a later call
        // after automatic time is turned off still applies it.
        if (mChosen && !isAutoTime(context)) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setTime(System.currentTimeMillis() + mOffset);
            mChosen = false;
            mOffset = 0;
        }
    }
}
