/*
 * Preference row that acts as a radio option. Clicking checks it but never unchecks it. The
 * checked state is persisted as a boolean and pushed at bind time into a Checkable with id
 * data_transfer_radiobutton. A dependency on another RadioPreference keeps the two states
 * opposite. Row height is set when the view is created and set again on every bind.
 */
package com.teltario.setupwizard.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.utils.FontManager;

public class RadioPreference extends Preference {
    private static final String TAG = "RadioPreference";
    private Context mContext;
    /**
     * Defaults to false, which is also the fallback passed to getPersistedBoolean in
     * onSetInitialValue.
     */
    private boolean mChecked;

    public RadioPreference(Context context) {
        super(context);
        this.mContext = context;
    }

    public RadioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public RadioPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) { 
        // The base view's own params are edited in place and reapplied; getDimension's float
        // result is truncated to an int pixel height.
        View v = super.onCreateView(parent);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = (int) mContext.getResources().getDimension(R.dimen.data_transfer_prefs_height);
        v.setLayoutParams(params);
        return v;
    }

    @Override
    protected void onBindView(View view) {
        // The base binding runs first here, so the colors, size and typeface below override
        // whatever it set.
        super.onBindView(view);

        TextView title = view.findViewById(android.R.id.title);
        title.setTextColor(mContext.getResources()
                .getColor(R.color.preference_title_color));
        float titleTextSize = 
                mContext.getResources().getDimensionPixelSize(R.dimen.preference_title_text_size);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        Typeface phoneTypeface = FontManager.getTypefaceByFontName(mContext,
                "sans-serif");
        title.setTypeface(phoneTypeface);

        View checkboxView = view.findViewById(R.id.data_transfer_radiobutton);
        // Only a Checkable view is updated; if the layout lacks this id, the row binds without
        // showing its check state.
        if(checkboxView != null && checkboxView instanceof Checkable) {
            ((Checkable)checkboxView).setChecked(mChecked);
        }

        int preferenceListItemHeight = mContext.getResources()
                .getDimensionPixelSize(R.dimen.preference_list_item_height);
        // These new params keep only the current width and replace the height set in onCreateView
        // with preference_list_item_height.
        RelativeLayout.LayoutParams preferenceParams = new RelativeLayout.LayoutParams(
                view.getLayoutParams().width,
                preferenceListItemHeight);
        view.setLayoutParams(preferenceParams);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored value is read with mChecked as the default; otherwise
        // defaultValue must be a non-null Boolean, or the cast or unboxing throws.
        setChecked(restoreValue ? getPersistedBoolean(mChecked) :
            ((Boolean) defaultValue).booleanValue());
    }

    @Override
    protected void onClick() {
        // A click always proposes true, so a checked row stays checked and a listener returning
        // false vetoes the change; unchecking comes only from setChecked(false) or a dependency
        // change.
        if(callChangeListener(true)) {
            setChecked(true);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // The state is stored before dependents are notified, so shouldDisableDependents sees the
        // new value; an unchanged value skips persisting and every notification.
        if(mChecked != checked) {
            mChecked = checked;
            persistBoolean(checked);
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // The looked-up dependency only gates the update, and the new state comes from the
        // dependency argument, which must be a RadioPreference. For example, when the dependency
        // becomes checked, this row becomes unchecked and persists false. disableDependent is
        // ignored, and this row's own dependents are not notified.
        RadioPreference dependencyPreference =
                (RadioPreference) findPreferenceInHierarchy(getDependency());
        if(null != dependencyPreference) {
            mChecked = !(((RadioPreference)dependency).isChecked());
            persistBoolean(mChecked);
            notifyChanged();
        }
    }
}
