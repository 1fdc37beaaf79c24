package com.teltario.setupwizard;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The terms link: opens the terms document once until the screen resumes again (linkOpened).
 */
class TermsLinkSpan extends ClickableSpan {
    final TermsAndConditionsActivity activity;

    TermsLinkSpan(TermsAndConditionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (TermsAndConditionsActivity.linkOpened)
            return;
        TermsAndConditionsActivity.linkOpened = true;
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.terms_url))));
    }
}
