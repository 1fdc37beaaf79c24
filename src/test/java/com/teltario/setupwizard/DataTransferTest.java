/*
 * Checks the data transfer page, a preference fragment whose two radio rows act as one choice. The
 * test hosts the fragment in a bare activity and clicks the second row through the list. It then
 * reads the result three ways: the preferences' checked state, the radio button each row draws,
 * and the default shared preferences. A second click on the already checked row must leave the
 * choice unchanged.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.teltario.setupwizard.preferences.RadioPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    /**
     * Passing null as the convert view makes the adapter build a new row, so the result shows what
     * the adapter draws for that position now.
     */
    private static boolean radioShown(ListView list, int row) {
        ListAdapter adapter = list.getAdapter();
        return ((RadioButton) adapter.getView(row, null, list)
                .findViewById(R.id.data_transfer_radiobutton)).isChecked();
    }

    @Test
    public void rowsAreRadioButtonsWithOneCheckedAtATime() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DataTransferFragment page = new DataTransferFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Idling lets posted work such as the title update run before the action bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.data_transfer_title), host.getActionBar().getTitle());

        RadioPreference copy = (RadioPreference) page.findPreference("data_transfer_from_device");
        RadioPreference fresh = (RadioPreference) page.findPreference("data_transfer_new_device");
        assertTrue(copy.isChecked());
        assertFalse(fresh.isChecked());

        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        // Position 1 and id 1 send the click through the list's item click handling, as a tap on
        // the second row would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(fresh.isChecked());
        assertFalse(copy.isChecked());
        assertFalse(radioShown(list, 0));
        assertTrue(radioShown(list, 1));
        // The default of true makes this fail when the key was never written, so it proves false
        // was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host)
                .getBoolean("data_transfer_from_device", true));

        // Clicking the checked row keeps it checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(fresh.isChecked());
        assertFalse(copy.isChecked());
    }
}
