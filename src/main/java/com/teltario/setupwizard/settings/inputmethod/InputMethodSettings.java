package com.teltario.setupwizard.settings.inputmethod;

import android.content.ContentResolver;

import java.util.HashMap;
import java.util.Set;

/**
 * The activity flow's name for InputMethodAndSubtypeUtil (buildInputMethodsAndSubtypesString
 * comes from it as it is).
 */
public class InputMethodSettings extends InputMethodAndSubtypeUtil {

    public static HashMap<String, Set<String>> getEnabledInputMethodsAndSubtypes(
            ContentResolver resolver) {
        return new HashMap<String, Set<String>>(getEnabledInputMethodsAndSubtypeList(resolver));
    }
}
