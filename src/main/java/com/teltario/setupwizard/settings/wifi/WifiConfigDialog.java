/*
 * Inflates one layout holding SSID, security, identity and password inputs, and hides what the
 * case does not need. A new network shows all of them, with identity and password following the
 * spinner. A known network hides SSID and security. An open network, or a saved one opened without
 * edit, shows no inputs. All three buttons go to the caller's listener, which then calls
 * getConfigResult to turn the fields into a configuration.
 */
package com.teltario.setupwizard.settings.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltario.setupwizard.R;

/**
 * Connect / save / forget dialog for one access point, or for a new network when accessPoint is
 * null. Positive is connect (save in edit mode), neutral forgets a saved network.
 */
public class WifiConfigDialog extends AlertDialog {
    private final AccessPoint accessPoint;
    private final boolean edit;
    private final EditText ssidView;
    private final Spinner securityView;
    private final EditText identityView;
    private final EditText passwordView;

    public WifiConfigDialog(Context context, DialogInterface.OnClickListener listener,
            AccessPoint accessPoint, boolean edit) {
        super(context);
        this.accessPoint = accessPoint;
        this.edit = edit;
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_config_dialog, null);
        ssidView = view.findViewById(R.id.wifi_ssid);
        securityView = view.findViewById(R.id.wifi_security);
        identityView = view.findViewById(R.id.wifi_identity);
        passwordView = view.findViewById(R.id.wifi_password);
        setView(view);

        // A network counts as saved when it has a network id. This drives both the hidden fields
        // and the forget button.
        boolean saved = accessPoint != null && accessPoint.networkId != -1;
        if (accessPoint == null) {
            setTitle(R.string.wifi_add_network);
            securityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The spinner position is compared directly with the security constants, and
                    // buildConfig uses it as the security value. The spinner entries must
                    // therefore run open, WEP, PSK, EAP.
                    identityView.setVisibility(position == AccessPoint.SECURITY_EAP ? View.VISIBLE : View.GONE);
                    passwordView.setVisibility(position == AccessPoint.SECURITY_NONE ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            setTitle(accessPoint.ssid);
            ssidView.setVisibility(View.GONE);
            securityView.setVisibility(View.GONE);
            if (accessPoint.security != AccessPoint.SECURITY_EAP) {
                identityView.setVisibility(View.GONE);
            }
            // A saved network opened without edit connects with its stored credentials, so nothing
            // is asked for.
            if (accessPoint.security == AccessPoint.SECURITY_NONE || (saved && !edit)) {
                identityView.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
            }
        }
        setButton(BUTTON_POSITIVE, context.getText(edit ? R.string.wifi_save : R.string.wifi_connect), listener);
        // Forget is offered only for a saved network that is not being edited.
        if (saved && !edit) {
            setButton(BUTTON_NEUTRAL, context.getText(R.string.wifi_forget), listener);
        }
        setButton(BUTTON_NEGATIVE, context.getText(R.string.wifi_cancel), listener);
    }

    /**
     * Never null. Its config is null for a saved network opened without editing (connect as
     * saved).
     */
    public WifiConfigResult getConfigResult() {
        return new WifiConfigResult(buildConfig(), edit);
    }

    private WifiConfiguration buildConfig() {
        // Null tells the caller to connect to the saved network as stored; none of the fields are
        // read.
        if (accessPoint != null && accessPoint.networkId != -1 && !edit) {
            return null;
        }
        WifiConfiguration config = new WifiConfiguration();
        int security;
        if (accessPoint == null) {
            // The typed SSID is wrapped in quotes, the form WifiConfiguration takes for a text
            // SSID.
            config.SSID = AccessPoint.convertToQuotedString(ssidView.getText().toString());
            security = securityView.getSelectedItemPosition();
        } else {
            config.SSID = AccessPoint.convertToQuotedString(accessPoint.ssid);
            // For an unsaved access point this copies -1.
            config.networkId = accessPoint.networkId;
            security = accessPoint.security;
        }
        String password = passwordView.getText().toString();
        // The default branch covers SECURITY_NONE and any other spinner position.
        switch (security) {
            case AccessPoint.SECURITY_WEP:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                // Both open and shared-key authentication are allowed, so either kind of WEP
                // network can be joined.
                config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                // An empty field leaves wepKeys[0] unset.
                if (password.length() != 0) {
                    // 10, 26 or 58 hex digits are a raw key, anything else a passphrase.
                    config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")
                            ? password : AccessPoint.convertToQuotedString(password);
                }
                break;
            case AccessPoint.SECURITY_PSK:
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                if (password.length() != 0) {
                    // Exactly 64 hex digits are taken as a raw key. Anything else is a passphrase
                    // and gets quoted, for example secret123 becomes "\"secret123\"".
                    config.preSharedKey = password.matches("[0-9A-Fa-f]{64}")
                            ? password : AccessPoint.convertToQuotedString(password);
                }
                break;
            case AccessPoint.SECURITY_EAP:
                config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                // EAP always uses PEAP, with the identity and password from the fields. The
                // password is passed unquoted, unlike in the WEP and PSK branches.
                config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                config.enterpriseConfig.setIdentity(identityView.getText().toString());
                config.enterpriseConfig.setPassword(password);
                break;
            default:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                break;
        }
        return config;
    }
}
