package com.teltario.setupwizard.utils;

import com.teltario.setupwizard.util.AccessibilityServices;

/**
 * The fragment flow's name for AccessibilityServices.
 */
public class AccessibilityUtils extends AccessibilityServices {
}
