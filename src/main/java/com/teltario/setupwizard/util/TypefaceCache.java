/*
 * Keeps one Typeface per font family name for the life of the process. On the first request it
 * creates the typeface with Typeface.create in normal style; after that it returns the stored
 * instance. The context argument is not used.
 */
package com.teltario.setupwizard.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {

    private static Map<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = null;
        if (sTypefaceCache.containsKey(fontName)) {
            typeface = sTypefaceCache.get(fontName);
        } else {
            // Example: the first call for "sans-serif-light" creates and stores a typeface, and a
            // second call returns that same object.
            typeface = Typeface.create(fontName, Typeface.NORMAL);
            sTypefaceCache.put(fontName, typeface);
        }
        return typeface;
    }
}
