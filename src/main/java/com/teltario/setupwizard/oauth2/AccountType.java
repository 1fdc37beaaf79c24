/*
 * Holds one sign-in provider choice: icon resource, display name, flow mode, mail suffixes and
 * OAuth provider id, all set by the single constructor.
 */
package com.teltario.setupwizard.oauth2;

import java.util.ArrayList;

public class AccountType {
    private int iconResId = 0;
    private String providerName = "";
    private int flowMode;
    private ArrayList<String> mailSuffixes = new ArrayList<String>();
    private String oauthProviderId = "google";
    /**
     * Every field is overwritten here, so the initial defaults are never seen; the caller's list
     * itself is kept, not a copy.
     */
    public AccountType(int res, String name, int flow, ArrayList<String> stringArray, String role){
        iconResId = res;
        providerName = name;
        flowMode = flow;
        mailSuffixes = stringArray;
        oauthProviderId = role;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getOAuthProviderId(){
        return oauthProviderId;
    }
}
