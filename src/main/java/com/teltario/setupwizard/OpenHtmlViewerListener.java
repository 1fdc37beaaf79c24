/*
 * Click handler that opens a URL from the string resources in the platform HTML viewer activity,
 * with the EULA title string as its title.
 */
package com.teltario.setupwizard;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenHtmlViewerListener implements View.OnClickListener {

    final DataCollectionActivity activity;

    OpenHtmlViewerListener(DataCollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The explicit component skips intent resolution, so only that viewer activity can handle
        // the click.
        intent.setClassName("com.android.htmlviewer", "com.android.htmlviewer.HTMLViewerActivity");
        intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.eula_title));
        intent.setData(Uri.parse(activity.getString(R.string.url_no_emb_data_collect)));
        activity.startActivity(intent);
    }
}
