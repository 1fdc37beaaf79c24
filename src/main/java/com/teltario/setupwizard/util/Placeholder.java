/*
 * Empty package-private class with no members or behaviour.
 */
package com.teltario.setupwizard.util;

class Placeholder {
}
