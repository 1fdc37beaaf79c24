package com.teltario.setupwizard.settings.inputmethod;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;

import com.teltario.setupwizard.settings.SettingsPreferenceFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes Settings.Secure.ENABLED_INPUT_METHODS, which lists the enabled input methods
 * separated by ':', each followed by its explicitly enabled subtypes (hash codes) after ';', for
 * example "ime;hash;hash:ime2". An input method without subtypes there uses its implicit ones.
 * On the pages, an input method's check box is keyed by its id and a subtype's by the id followed
 * by the subtype's hash code.
 */
public class InputMethodAndSubtypeUtil {

    public static HashMap<String, HashSet<String>> getEnabledInputMethodsAndSubtypeList(
            ContentResolver resolver) {
        HashMap<String, HashSet<String>> imsList = new HashMap<String, HashSet<String>>();
        String enabledInputMethods =
                Settings.Secure.getString(resolver, Settings.Secure.ENABLED_INPUT_METHODS);
        if (TextUtils.isEmpty(enabledInputMethods)) {
            return imsList;
        }
        for (String ime : enabledInputMethods.split(":")) {
            String[] parts = ime.split(";");
            HashSet<String> subtypes = new HashSet<String>();
            for (int i = 1; i < parts.length; i++) {
                subtypes.add(parts[i]);
            }
            imsList.put(parts[0], subtypes);
        }
        return imsList;
    }

    public static void buildInputMethodsAndSubtypesString(StringBuilder builder,
            Map<String, ? extends Set<String>> imsList) {
        boolean needsSeparator = false;
        for (Map.Entry<String, ? extends Set<String>> ime : imsList.entrySet()) {
            if (needsSeparator) {
                builder.append(':');
            }
            builder.append(ime.getKey());
            for (String subtype : ime.getValue()) {
                builder.append(';').append(subtype);
            }
            needsSeparator = true;
        }
    }

    /**
     * Writes the page's check boxes back. An input method whose subtype boxes are on the page
     * counts as enabled (with no box checked it keeps its implicit subtypes) and gets the checked
     * ones; the others keep their stored subtypes. An input method's own check box, where there
     * is one, enables or disables it, except that without a hardware keyboard a system input
     * method stays enabled.
     */
    public static void saveInputMethodSubtypeList(SettingsPreferenceFragment context,
            ContentResolver resolver, List<InputMethodInfo> inputMethodInfos,
            boolean hasHardKeyboard) {
        HashMap<String, HashSet<String>> enabledImes =
                getEnabledInputMethodsAndSubtypeList(resolver);
        for (InputMethodInfo imi : inputMethodInfos) {
            String imiId = imi.getId();
            HashSet<String> checkedSubtypes = null;
            for (int i = 0; i < imi.getSubtypeCount(); i++) {
                String subtype = String.valueOf(imi.getSubtypeAt(i).hashCode());
                Preference pref = context.findPreference(imiId + subtype);
                if (!(pref instanceof CheckBoxPreference)) {
                    continue;
                }
                if (checkedSubtypes == null) {
                    checkedSubtypes = new HashSet<String>();
                }
                if (((CheckBoxPreference) pref).isChecked()) {
                    checkedSubtypes.add(subtype);
                }
            }
            Preference imePref = context.findPreference(imiId);
            boolean enabled = (imePref instanceof CheckBoxPreference)
                    ? ((CheckBoxPreference) imePref).isChecked()
                            || (!hasHardKeyboard && isSystemIme(imi))
                    : enabledImes.containsKey(imiId) || checkedSubtypes != null;
            if (!enabled) {
                enabledImes.remove(imiId);
            } else if (checkedSubtypes != null) {
                enabledImes.put(imiId, checkedSubtypes);
            } else if (!enabledImes.containsKey(imiId)) {
                enabledImes.put(imiId, new HashSet<String>());
            }
        }
        StringBuilder builder = new StringBuilder();
        buildInputMethodsAndSubtypesString(builder, enabledImes);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS,
                builder.toString());
    }

    /**
     * Sets the page's check boxes from the stored setting. An input method's own check box, where
     * there is one, also enables or disables its subtype rows listed in inputMethodPrefsMap.
     */
    public static void loadInputMethodSubtypeList(SettingsPreferenceFragment context,
            ContentResolver resolver, List<InputMethodInfo> inputMethodInfos,
            Map<String, List<Preference>> inputMethodPrefsMap) {
        HashMap<String, HashSet<String>> enabledImes =
                getEnabledInputMethodsAndSubtypeList(resolver);
        for (InputMethodInfo imi : inputMethodInfos) {
            String imiId = imi.getId();
            Preference imePref = context.findPreference(imiId);
            if (imePref instanceof CheckBoxPreference) {
                boolean enabled = enabledImes.containsKey(imiId);
                ((CheckBoxPreference) imePref).setChecked(enabled);
                List<Preference> subtypePrefs = inputMethodPrefsMap.get(imiId);
                if (subtypePrefs != null) {
                    for (Preference subtypePref : subtypePrefs) {
                        subtypePref.setEnabled(enabled);
                    }
                }
            }
            HashSet<String> subtypes = enabledImes.get(imiId);
            if (subtypes == null) {
                continue;
            }
            for (int i = 0; i < imi.getSubtypeCount(); i++) {
                String subtype = String.valueOf(imi.getSubtypeAt(i).hashCode());
                Preference pref = context.findPreference(imiId + subtype);
                if (pref instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) pref).setChecked(subtypes.contains(subtype));
                }
            }
        }
    }

    public static boolean isSystemIme(InputMethodInfo imi) {
        return (imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Enables or disables the subtype check boxes of the input method whose id is id.
     */
    public static void setSubtypesPreferenceEnabled(SettingsPreferenceFragment context,
            List<InputMethodInfo> inputMethodInfos, String id, boolean enabled) {
        for (InputMethodInfo imi : inputMethodInfos) {
            if (!id.equals(imi.getId())) {
                continue;
            }
            for (int i = 0; i < imi.getSubtypeCount(); i++) {
                Preference pref = context.findPreference(id + imi.getSubtypeAt(i).hashCode());
                if (pref != null) {
                    pref.setEnabled(enabled);
                }
            }
        }
    }
}
