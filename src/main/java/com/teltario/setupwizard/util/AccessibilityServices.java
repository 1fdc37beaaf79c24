/*
 * Reads the secure setting that lists enabled accessibility services and turns it into a set of
 * component names. The setting holds colon-separated flattened component strings, which
 * getEnabledServicesFromSettings splits with the one shared splitter, keeping each entry that
 * parses.
 */
package com.teltario.setupwizard.util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessibilityServices {

    /**
     * Every call shares this splitter, and setString resets it, so each parse starts on the new
     * value.
     */
    public final static TextUtils.SimpleStringSplitter sStringColonSplitter =
            new TextUtils.SimpleStringSplitter(':');

    public static Set<ComponentName> getEnabledServicesFromSettings(Context context) {
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // An unset setting gives an immutable empty set rather than a new HashSet.
        if (enabledServicesSetting == null) {
            return Collections.emptySet();
        }
        Set<ComponentName> enabledServices = new HashSet<ComponentName>();
        final TextUtils.SimpleStringSplitter colonSplitter = sStringColonSplitter;
        colonSplitter.setString(enabledServicesSetting);
        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            // An entry that does not parse as a component gives null and is skipped, so one
            // malformed piece does not spoil the rest.
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }
}
