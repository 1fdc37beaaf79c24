/*
 * A Fragment subclass whose only member is a public TAG string.
 */
package com.teltario.setupwizard.antitheft;

import android.app.Fragment;

public class AntiTheftFragment extends Fragment {
	public static final String TAG = "AntiTheftFragment";
	
}
