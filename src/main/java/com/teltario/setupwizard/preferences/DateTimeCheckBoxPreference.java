/*
 * Styles a checkbox preference row each time it is bound. The title and summary get colors from
 * resources and a typeface fetched by name from FontManager. On screens up to the large size class
 * they get fixed sp sizes; on bigger screens they get pixel sizes from dimension resources.
 * Calling setLeftPadding switches the title from its layout's default margin to a caller-given
 * left margin and requests a rebind. The next onBindView then applies that margin, and the base
 * class binding runs last.
 */
package com.teltario.setupwizard.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.utils.FontManager;

public class DateTimeCheckBoxPreference extends CheckBoxPreference{
    private Context mContext;
    private int mLeftPadding;
    /**
     * Starts true and only setLeftPadding sets it false; nothing sets it back, so once a margin is
     * given every later bind uses it.
     */
    private boolean mUseDefaultLeftPadding = true;

    public DateTimeCheckBoxPreference(Context context) {
        super(context);
        this.mContext = context;
    }
    public DateTimeCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
    public DateTimeCheckBoxPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void onBindView(View view) {
        TextView title = view.findViewById(android.R.id.title);
        title.setTextColor(mContext.getResources()
                .getColor(R.color.preference_title_color));

        // Masking leaves only the size class; because small < normal < large < xlarge, "<= LARGE"
        // sends every class except xlarge (and undefined, which is 0) to the fixed sp sizes.
        int screenSize = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if ( screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            float titleSize = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.datetime_preference_text_content_size);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        TextView summary = view.findViewById(android.R.id.summary);
        summary.setTextColor(mContext.getResources().getColor(R.color.preference_summary_color));
        if ( screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            float summarySize = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.datetime_preference_text_summary_size);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
        }

        Typeface phoneTypeface = FontManager.getTypefaceByFontName(mContext,
                "sans-serif");
	    
	title.setTypeface(phoneTypeface);
        summary.setTypeface(phoneTypeface);

        if (!mUseDefaultLeftPadding) {
            // The params are passed with static type ViewGroup.LayoutParams, so only width and
            // height are copied into the new RelativeLayout params before the left margin is set.
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    title.getLayoutParams());
            titleParams.leftMargin = mLeftPadding;
            title.setLayoutParams(titleParams);
        }
        super.onBindView(view);
    }

    /**
     * The value is a pixel margin; notifyChanged asks the hierarchy to rebind the row, and the
     * margin only reaches the view through onBindView.
     */
    public void setLeftPadding(int paddingLeft) {
        mUseDefaultLeftPadding = false;
        mLeftPadding = paddingLeft;
        notifyChanged();
    }
}
