/*
 * Declares the callbacks a date picker's views use to report year and day picks, read the year
 * range, first weekday and selected day, subscribe to date changes and request vibration.
 */
package com.teltario.commonui.datetimepicker.date;

public interface DatePickerController {

    public void onYearSelected(int year);

    public void onDayOfMonthSelected(int year, int month, int day);

    public void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    public void unregisterOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    public void tryVibrate();

    public int getMaxYear();

    public int getMinYear();

    public int getFirstDayOfWeek();

    public SimpleMonthAdapter.CalendarDay getSelectedDay();
}
