/*
 * Shows one account as a preference row with a sync-status widget, and lets callers override parts
 * of the row's styling. The constructor sets the icon, the title and a starting status. The layout
 * setters only record a value and clear the matching default flag, and onBindView applies those
 * values to the bound row. onBindView also keeps the status ImageView, so later setSyncStatus
 * calls can update it in place without a rebind.
 */
package com.teltario.setupwizard.settings.account;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.R;

import java.util.ArrayList;

public class AccountPreference extends Preference {
    /**
     * Last status passed to setSyncStatus; onBindView reads it, so a rebuilt row shows the latest
     * state.
     */
    private int mStatus;
    private Account account;
    private ArrayList authorities;
    /**
     * Null until the first bind; after that it points at the icon of the most recently bound row.
     */
    private ImageView statusIcon;
    private Context mContext;

    private boolean hasCustomIcon;
    private boolean useDefaultBackground = true;
    private boolean useDefaultIconPadding = true;
    /**
     * The size, padding and height flags are cleared by their setters, after which onBindView
     * applies the stored value instead of the layout's own.
     */
    private boolean useDefaultTitleSize = true;
    private boolean useDefaultSummarySize = true;
    private boolean useDefaultPadding = true;
    private boolean useDefaultMargin = true;
    private boolean useDefaultMinHeight = true;

    private int iconPadding;
    /**
     * Sizes are raw pixels because onBindView applies them with COMPLEX_UNIT_PX, so 42f means 42
     * px on any screen density.
     */
    private float titleTextSize;
    private float summaryTextSize;

    private int backgroundResId;

    private int paddingLeft;
    private int marginLeft;
    private int minHeight;

    public AccountPreference(Context context, Account account,
            Drawable icon, ArrayList authorities, boolean hasCustomIcon) {
        super(context);
        mContext = context;
        this.account = account;
        this.authorities = authorities;
        this.hasCustomIcon = hasCustomIcon;

        // A custom icon stays fixed; otherwise the row icon is the status drawable, which is the
        // same for every status.
        if (hasCustomIcon) {
            setIcon(icon);
        } else {
            setIcon(getStatusIcon(1));
        }

        setTitle(this.account.name);
        setSummary("");
        setPersistent(false);
        // No view is bound yet, so this only records status 1 (sync off) for the first bind.
        setSyncStatus(1, false);
        // This layout must contain a view with id sync_status, because onBindView looks it up and
        // calls methods on it without a null check.
        setWidgetLayoutResource(R.layout.account_sync_status);
    }

    // Every sync status shows the same icon.
    private int getStatusIcon(int status) {
        return R.drawable.ic_setup_sync_success;
    }

    /**
     * Reads the states SetupAccountsFragment sends: 0 synced, 1 sync off, 2 error, 3 in progress.
     * Any other value is logged and reads as in progress.
     */
    private String getStatusDescription(int status) {
        String result = "";
        switch (status) {
            case 2:
                result = getContext().getString(R.string.sync_error);
                break;
            case 0:
                result = getContext().getString(R.string.sync_success);
                break;
            case 1:
                result = getContext().getString(R.string.sync_disabled);
                break;
            case 3:
                result = getContext().getString(R.string.sync_in_progress);
                break;
            default:
                Log.e("AccountPreference", "Unknown sync status: " + status);
                result = getContext().getString(R.string.sync_in_progress);
                break;
        }
        return result;
    }
    
    public void setIconPadding(int padding) {
    	useDefaultIconPadding = false;
    	iconPadding = padding;
    }
    
    public void setTitleTextSize(float size) {
    	useDefaultTitleSize = false;
    	titleTextSize = size;
    }
    
    public void setSummaryTextSize(float size) {
    	useDefaultSummarySize = false;
    	summaryTextSize = size;
    }
    
    public void setPaddingLeft(int padding) {
        useDefaultPadding = false;
        paddingLeft = padding;
    }
	
    public void setMinHeight(int height) {
        useDefaultMinHeight = false;
        minHeight = height;
    }

    public Account getAccount() {
        return account;
    }

    public ArrayList getAuthorities() {
        return authorities;
    }

    @Override
    protected void onBindView(View view) {
        // The framework binding runs first, so the text, colour and size settings below are
        // applied after it.
        super.onBindView(view);

        // If the row is rebound, this field moves to the new row's icon view.
        statusIcon = view.findViewById(R.id.sync_status);
        statusIcon.setImageResource(getStatusIcon(mStatus));
        statusIcon.setContentDescription(getStatusDescription(mStatus));        
        
        if (!useDefaultBackground) {
        	view.setBackgroundResource(backgroundResId);
        }
        TextView title = view.findViewById(android.R.id.title);
        title.setText(getTitle());
        title.setTextColor(mContext.getResources().getColor(R.color.black));
        if (!useDefaultTitleSize)
        	title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        
        TextView summary = view.findViewById(android.R.id.summary);
		summary.setText(getSummary());
        summary.setTextColor(mContext.getResources().getColor(R.color.darker_gray));
        if (!useDefaultSummarySize)
        	summary.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, summaryTextSize);
        Typeface normal = com.teltario.setupwizard.util.TypefaceCache.getTypeface(mContext, "sans-serif");
        title.setTypeface(normal);
		summary.setTypeface(normal);
        
        if (!useDefaultMargin) {
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = marginLeft;
            title.setLayoutParams(params);
            summary.setLayoutParams(params);            
        }

        // Only the left padding changes: setPaddingLeft(32) on a row padded 16 on every side gives
        // 32, 16, 16, 16.
        if (!useDefaultPadding)
            view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        
        // This is a minimum, not a fixed height: with setMinHeight(96), a row whose content needs
        // 120 px still grows to 120.
        if (!useDefaultMinHeight) {
             view.setMinimumHeight(minHeight);
        }
    }

    /**
     * Stores the status for the next bind and, when a row is already bound, updates its icon and
     * content description at once, so callers need not rebind.
     */
    public void setSyncStatus(int status, boolean updateViewIfNeeded) {
        mStatus = status;
        // The status icon of ASUS service accounts is not updated.
        if ((statusIcon != null)&&(!"com.teltario.account.asusservice".equals(account.type))) {
            statusIcon.setImageResource(getStatusIcon(mStatus));
            statusIcon.setContentDescription(getStatusDescription(mStatus));
        }
    }
}
