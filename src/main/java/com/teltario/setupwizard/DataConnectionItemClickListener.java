/*
 * Maps a list selection to the activity's data connection switch: the row at position 0 turns it
 * on and any other row turns it off.
 */
package com.teltario.setupwizard;

import android.view.View;
import android.widget.AdapterView;

class DataConnectionItemClickListener implements AdapterView.OnItemClickListener {

    final DataConnectionActivity activity;

    DataConnectionItemClickListener(DataConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only the position is used, so rows 1 and 5 both give false.
        if (position == 0) {
            activity.setDataConnection(true);
        } else {
            activity.setDataConnection(false);
        }
    }
}
