/*
 * Lists the two popup dimensions WelcomeActivity can ask a size for.
 */
package com.teltario.setupwizard;

enum PopupWindowBorder {
    WIDTH,
    HEIGHT;
}
