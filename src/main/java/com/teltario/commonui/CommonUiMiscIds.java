/*
 * Holds a single named int constant, inlined into any class using it.
 */
package com.teltario.commonui;

public final class CommonUiMiscIds {
    public static final int alarm_set = 2131492864;
}
