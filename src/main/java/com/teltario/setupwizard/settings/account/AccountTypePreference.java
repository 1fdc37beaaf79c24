/*
 * Shows one account type as a preference row with an icon and a title, with optional overrides for
 * title size, left padding and height. The setters record a value and clear its default flag, and
 * onBindView applies the recorded overrides before it runs the framework binding.
 */
package com.teltario.setupwizard.settings.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.R;

public class AccountTypePreference extends Preference {
    private Context mContext;

    private String mAccountType;
    private boolean useDefaultBackground = true;
    private boolean useDefaultTitleSize = true;
    private boolean useDefaultPadding = true;
    private boolean useDefaultMargin = true;
    private boolean useDefaultMinHeight = true;

    /**
     * Raw pixels, applied with COMPLEX_UNIT_PX.
     */
    private float titleTextSize;
    private int backgroundResId;

    private int paddingLeft;
    private int marginLeft;
    private int minHeight;

    public AccountTypePreference(Context context, String accountType,
            Drawable icon, CharSequence title) {
        super(context);

        mContext = context;
        mAccountType = accountType;
        setIcon(icon);
        setPersistent(false);
        setTitle(title);
        setSummary("");
    }
    
    public void setTitleTextSize(float size) {
    	useDefaultTitleSize = false;
    	titleTextSize = size;
    }
    
    public void setPaddingLeft(int padding) {
        useDefaultPadding = false;
        paddingLeft = padding;
    }
	
    public void setMinHeight(int height) {
        useDefaultMinHeight = false;
        minHeight = height;
    }

    public String getAccountType() {
        return mAccountType;
    }

    @Override
    protected void onBindView(View view) {

        if (!useDefaultBackground) {
        	view.setBackgroundResource(backgroundResId);
        }
        
        TextView title = view.findViewById(android.R.id.title);
        title.setText(getTitle());
        title.setTextColor(mContext.getResources().getColor(R.color.black));
        title.setTypeface(com.teltario.setupwizard.util.TypefaceCache.getTypeface(mContext, "sans-serif"));
        if (!useDefaultTitleSize)
        	title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        
        if (!useDefaultMargin) {
        	RelativeLayout.LayoutParams params = 
        		new RelativeLayout.LayoutParams(title.getLayoutParams());
            params.leftMargin = marginLeft;
            title.setLayoutParams(params);
        }
        
        // Only the left padding is replaced; top, right and bottom keep their current values.
        if (!useDefaultPadding)
            view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        
        // Unlike AccountPreference, this sets an exact height: setMinHeight(120) makes the row 120
        // px tall whatever its content. The row must already have layout params, since their width
        // is read.
        if (!useDefaultMinHeight) {
        	// Keep the current width and force the configured height.
        	android.view.ViewGroup.LayoutParams viewparams = view.getLayoutParams();
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewparams.width, minHeight);
        	view.setLayoutParams(params);
        }
        
        // The framework binding runs last here, after the custom styling, whereas
        // AccountPreference binds first.
        super.onBindView(view);
    }
}
