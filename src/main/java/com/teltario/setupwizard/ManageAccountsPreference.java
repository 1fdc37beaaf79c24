/*
 * Shows one tappable row whose title is styled when its view is bound: black, 18sp, sans-serif,
 * then optionally overridden. Each setter stores a value and clears the matching useDefault flag,
 * and onBindView applies an override only where its flag is cleared. The setters therefore take
 * effect only for views bound after they are called. SetupAccountsFragment builds one instance as
 * its manage-accounts row and sets its text size, left padding and height.
 */
package com.teltario.setupwizard;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.util.TypefaceCache;

class ManageAccountsPreference extends Preference {

    final SetupAccountsFragment accountsFragment;
    private Context mContext;

    private boolean useDefaultBackground = true;
    private boolean useDefaultTextSize = true;
    private boolean useDefaultPaddingLeft = true;
    private boolean useDefaultMargin = true;
    private boolean useDefaultHeight = true;

    private float textSizePx;
    private int paddingLeft;
    private int leftMargin;
    private int backgroundResource;
    private int height;

    public ManageAccountsPreference(SetupAccountsFragment accountsFragment, Context context) {
        super(context);
        this.accountsFragment = accountsFragment;
        mContext = context;
    }

    public void setTextSizePx(float textSizePx) {
        useDefaultTextSize = false;
        this.textSizePx = textSizePx;
    }

    @Override
    protected void onBindView(View view) {
        if (!useDefaultBackground) {
            view.setBackgroundResource(backgroundResource);
        }

        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setText(getTitle());

        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(TypefaceCache.getTypeface(mContext, "sans-serif"));

        // The pixel size is applied after the fixed 18sp, so the later call wins; for example, a
        // textSizePx of 42 gives a 42px title whatever the sp scaling.
        if (!useDefaultTextSize) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }

        if (!useDefaultMargin) {
            // Fresh params replace the title's existing ones, so any layout rules it had from its
            // inflated layout are dropped.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = leftMargin;
            titleView.setLayoutParams(lp);
        }

        if (!useDefaultPaddingLeft) {
            // Only the left padding changes; the other three are read back from the view so they
            // keep their current values.
            view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }

        if (!useDefaultHeight) {
            // The existing width is kept and only the height is replaced, which needs the row to
            // already carry layout params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    view.getLayoutParams().width, height);
            view.setLayoutParams(params);
        }

        // The base binding runs last, after all the custom styling.
        super.onBindView(view);
    }

    public void setHeight(int height) {
        useDefaultHeight = false;
        this.height = height;
    }

    public void setPaddingLeft(int paddingLeft) {
        useDefaultPaddingLeft = false;
        this.paddingLeft = paddingLeft;
    }
}
