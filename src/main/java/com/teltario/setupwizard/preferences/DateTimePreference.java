/*
 * Styles a plain preference row when it is bound, much like the checkbox variant. Unlike that
 * variant, it always takes title and summary sizes from dimension resources, whatever the screen
 * size. While the preference is disabled, both texts switch to a dedicated disabled color.
 * setLeftPadding stores a custom title margin and requests a rebind, and the next onBindView
 * applies it before the base class binding runs.
 */
package com.teltario.setupwizard.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.utils.FontManager;

public class DateTimePreference extends Preference {
    private Context mContext;
    private int mLeftPadding;
    /**
     * Cleared by setLeftPadding and never restored, so a set margin persists across binds.
     */
    private boolean mUseDefaultLeftPadding = true;
    public DateTimePreference(Context context) {
        super(context);
        this.mContext = context;
    }
    public DateTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
    public DateTimePreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        TextView title = view.findViewById(android.R.id.title);
        title.setTextColor(mContext.getResources()
                .getColor(R.color.preference_title_color));
        float titleSize = 
                mContext.getResources().getDimensionPixelSize(R.dimen.datetime_preference_text_content_size);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        TextView summary = view.findViewById(android.R.id.summary);
        summary.setTextColor(mContext.getResources().getColor(R.color.preference_summary_color));
        float summarySize = 
                mContext.getResources().getDimensionPixelSize(R.dimen.datetime_preference_text_summary_size);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);

        Typeface phoneTypeface = FontManager.getTypefaceByFontName(mContext,
                "sans-serif");
        title.setTypeface(phoneTypeface);

        summary.setTypeface(phoneTypeface);

        // This runs after the normal colors are assigned, so a disabled row overrides them; an
        // enabled row keeps the regular title and summary colors.
        if (!isEnabled()) {
            title.setTextColor(mContext.getResources().getColor(R.color.datetime_preference_disabled_color));
            summary.setTextColor(mContext.getResources().getColor(R.color.datetime_preference_disabled_color));
        }

        if (!mUseDefaultLeftPadding) {
            // Copying via the ViewGroup.LayoutParams constructor keeps only the title's width and
            // height; the stored pixel margin is then set on the left.
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    title.getLayoutParams());
            titleParams.leftMargin = mLeftPadding;
            title.setLayoutParams(titleParams);
        }

        super.onBindView(view);
    }

    /**
     * Marks the default margin as overridden and calls notifyChanged so the row is rebound with
     * the new margin.
     */
    public void setLeftPadding(int paddingLeft) {
        mUseDefaultLeftPadding = false;
        mLeftPadding = paddingLeft;
        notifyChanged();
    }

}
