/*
 * Plain holder for the two FRP challenge flags, both false until the status task fills them;
 * toString gives the text used in log output.
 */
package com.teltario.setupwizard.util;

public class FrpStatus {
    public boolean challengeRequired = false;
    public boolean challengeSupported = false;

    @Override
    public String toString() {
        return "supported: " + challengeSupported + ", "
                + "challengeRequired: " + challengeRequired;
    }

}
