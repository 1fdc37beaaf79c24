/*
 * Loads one OAuth 2 provider's settings from the oauth2 XML resource and builds its authorization
 * request URL. The constructor keeps the caller's id, walks every oauth_provider element and, for
 * each element whose id attribute matches, reads each setting through getXmlAttribute, which
 * resolves either a string reference or a literal value. getAuthorizationRequestURL then joins
 * endpoint, scope, redirect URI and client id with the optional state, extra parameter and login
 * hint. The remaining getters return the stored values as read.
 */
package com.teltario.setupwizard.oauth2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.teltario.setupwizard.R;

import org.xmlpull.v1.XmlPullParser;

public class OAuth2Provider {
    /**
     * Provider ID comes from the caller; label and the rest from the XML config
     */
    private String TAG = "OAuth2Provider";
    private String mId;
    private String mLabel;

    private String mProviderDomain;
    /**
     * The Uri of the web page to start user authorization
     */
    private String mAuthEndPoint;
    /**
     * Extra query text appended after an ampersand exactly as read, so it must already be in
     * name=value form.
     */
    private String mAuthEndPointParameter;

    /**
     * The Uri to exchange an Authorization Code for OAuth Tokens
     */
    private String mTokenEndPoint;

    /**
     * The Uri to verify an existing token and get meta information about the
     * authorization
     */
    private String mTokenInfoEndPoint;

    /* User info */
    private String mUserInfoEndPoint;
    /**
     * The Uri to obtain a new active token using the refresh token
     */
    private String mRefreshEndPoint;

    /**
     * The Uri the authorization code is delivered to
     */
    private String mRedirectUri;

    /**
     * Space separated scopes requested during authorization
     */
    private String mScope;

    /**
     * The ClientId to identify you, the developer
     */
    private String mClientId;
    private String mClientSecret;

    /**
     * Optional state parameter appended to the authorization request
     */
    private String mState;
    private String mAndroidAccountType;

    /**
     * Fields other than mId and the client secret stay null when the resource is missing, when no
     * element's id matches, or when parsing fails before a match; their getters then return null.
     */
    public OAuth2Provider(Context context, String id) {
        if (TextUtils.isEmpty(id)) {
        }

        mId = id;

        // The client secret is never read from XML; only the id google gets a value, every other
        // id leaves it null.
        if (mId.equals("google")) {
            mClientSecret = "YOUR_CLIENT_SECRET";
        }

        XmlResourceParser xml;
        try {
            // getXml throws NotFoundException when the oauth2 resource is absent; the early return
            // skips parsing and leaves the config fields unset.
            xml = context.getResources().getXml(R.xml.oauth2);
        } catch (Resources.NotFoundException e) {
            return;
        }
        try {

            // The scan runs to END_DOCUMENT even after a match, so if several elements share the
            // id, the last one's attributes win.
            while (true) {
                int xmlEventType = xml.next();
                if (xmlEventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (xmlEventType == XmlPullParser.START_TAG
                        && "oauth_provider".equals(xml.getName())) {
                    // An IllegalArgumentException while reading one element ends only that
                    // element's read: fields already set from it keep their values and the scan
                    // goes on.
                    try {
                        String elementId = getXmlAttribute(context, xml, "id");
                        // Elements without an id attribute yield an empty string and are skipped.
                        if (!TextUtils.isEmpty(elementId) && elementId.equals(mId)) {
                            mLabel = getXmlAttribute(context, xml, "label");
                            mProviderDomain = getXmlAttribute(context, xml, "provider_domain");
                            mAuthEndPoint = getXmlAttribute(context, xml, "auth_endpoint");
                            mAuthEndPointParameter = getXmlAttribute(context, xml,"auth_endpoint_parameter");
                            mTokenEndPoint = getXmlAttribute(context, xml, "token_endpoint");
                            mTokenInfoEndPoint = getXmlAttribute(context, xml, "tokeninfo_endpoint");
                            mUserInfoEndPoint = getXmlAttribute(context, xml, "userinfo_endpoint");
                            mRefreshEndPoint = getXmlAttribute(context, xml, "refresh_endpoint");
                            mRedirectUri = getXmlAttribute(context, xml, "redirect_uri");
                            mScope = getXmlAttribute(context, xml, "scope");
                            mClientId = getXmlAttribute(context, xml, "client_id");
                            mState = getXmlAttribute(context, xml, "state");
                            mAndroidAccountType = getXmlAttribute(context, xml, "android_account_type");
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The parser is closed whether the scan reached the end or any other exception stopped
            // it early.
            xml.close();
        }

    }

    /**
     * Prefers a resource reference and falls back to the literal text. An attribute naming a
     * string resource gives a nonzero id, resolved with getString; a plain value such as email
     * gives id 0 and is returned as is; a missing attribute returns an empty string instead of
     * null.
     */
    private String getXmlAttribute(Context context, XmlResourceParser xml,
                                   String name) {
        int resId = xml.getAttributeResourceValue(null, name, 0);
        if (resId == 0) {
            String value = xml.getAttributeValue(null, name);
            if (value == null) {
                value = "";
            }
            return value;
        } else {
            return context.getString(resId);
        }
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Passing an empty string fails the isEmpty check, so no login_hint is added.
     */
    public String getAuthorizationRequestURL() {
        return getAuthorizationRequestURL("");
    }

    public String getAuthorizationRequestURL(String email) {
        // Needs a matched XML entry, since endpoint and scope are used directly. Only spaces in
        // the scope are encoded: endpoint E, scope email profile, redirect R and client C give
        // E?response_type=code&scope=email%20profile&redirect_uri=R&client_id=C.
        StringBuilder authURL = new StringBuilder(mAuthEndPoint)
                .append("?response_type=code&scope=")
                .append(mScope.replace(" ", "%20")).append("&redirect_uri=")
                .append(mRedirectUri).append("&client_id=").append(mClientId);
        // Optional parts are appended in a fixed order, state, extra parameter, then login_hint,
        // each only when non-empty; the email is appended without encoding.
        if (!TextUtils.isEmpty(mState)) {
            authURL.append("&state=").append(mState);
        }
        if (!TextUtils.isEmpty(mAuthEndPointParameter)) {
            authURL.append("&")
                    .append(mAuthEndPointParameter);
        }
        if (!TextUtils.isEmpty(email)) {
            authURL.append("&login_hint=")
            .append(email);
        }
        return (authURL == null) ? "" : authURL.toString();
    }

    public String getProviderDomain() {
        return mProviderDomain;
    }

    public String getAuthEndPoint() {
        return mAuthEndPoint;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getTokenEndPoint() {
        return mTokenEndPoint;
    }

    public String getTokenInfoEndPoint() {
        return mTokenInfoEndPoint;
    }

    public String getUserInfoEndPoint() {
        return mUserInfoEndPoint;
    }

    public String getRefreshEndPoint() {
        return mRefreshEndPoint;
    }

    public String getScope() {
        return mScope;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public String getAndroidAccountType() {
        return mAndroidAccountType;
    }

}
