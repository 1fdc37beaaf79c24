package com.teltario.setupwizard.settings;

/**
 * The keyboard modes page's name for SettingsPreferenceFragment.
 */
public class SettingsBaseFragment extends SettingsPreferenceFragment {
}
