/*
 * Caches Typeface objects by family name in a static map, so each name is created once in normal
 * style through Typeface.create and later lookups return that same instance.
 */
package com.teltario.setupwizard.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
	private static Map<String, Typeface> typefaceMap = new HashMap<String, Typeface>();

	public static Typeface getTypefaceByFontName(Context context, String typefaceName) {
		Typeface tf;
		if (typefaceMap.containsKey(typefaceName)) {
			tf = typefaceMap.get(typefaceName);
		} else {
			tf = Typeface.create(typefaceName, Typeface.NORMAL);
			typefaceMap.put(typefaceName, tf);
		}
		return tf;
	}
}
