package com.teltario.setupwizard.settings;

import android.app.AlarmManager;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Time zone list shown as a sub-page of the date and time page, ordered by offset from GMT.
 * Picking a zone sets it and returns to the page below.
 */
public class ZonePicker extends ListFragment {
    public static boolean sIsFirstRun = false;

    private final List<TimeZone> mZones = new ArrayList<TimeZone>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mZones.clear();
        for (String id : TimeZone.getAvailableIDs()) {
            // Region/City ids only; the Etc/ and legacy aliases would list each offset again.
            if (id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*")) {
                mZones.add(TimeZone.getTimeZone(id));
            }
        }
        Collections.sort(mZones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone a, TimeZone b) {
                return Integer.compare(a.getRawOffset(), b.getRawOffset());
            }
        });
        List<String> labels = new ArrayList<String>();
        for (TimeZone zone : mZones) {
            int minutes = zone.getRawOffset() / 60000;
            labels.add(String.format("GMT%s%02d:%02d  %s", minutes < 0 ? "-" : "+",
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, zone.getID()));
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarm.setTimeZone(mZones.get(position).getID());
        getFragmentManager().popBackStack();
    }
}
