/*
 * Activity that runs a browser-based OAuth 2 authorization-code sign-in for the google provider
 * and reports the outcome through result codes. initUI loads the provider config and sets up the
 * WebView; the auth_ok button reveals the web area, and loadAuthPage opens the authorization URL.
 * OAuth2WebViewClient watches for the redirect carrying a code, and ExchangeCodeForTokenTask
 * trades it for tokens through OAuthAuthenticator, fetches the email and compares it with the
 * ACCOUNT extra. Load errors travel through a delayed handler message that mIsPageFinished can
 * cancel. Codes used: RESULT_OK for a matching account, 1 for another account, 3 for failures, and
 * RESULT_CANCELED from onStop and onPostExecute.
 */
package com.teltario.setupwizard.oauth2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.setupwizard.R;
import com.teltario.setupwizard.utils.Constants;

import java.io.IOException;

public class OAuth2WebClientFragment extends Activity {

    public static final String TAG = "OAuth2WebClientFragment";
    /**
     * Message what value the WebViewClient uses to pass a load error to handler; handleMessage
     * acts only on this value.
     */
    private static int SENDERROR = 8;
    private WebView mWebView;
    private LinearLayout mLoadingLayout;
    private RelativeLayout mAuthInformationLayout;
    private OAuth2Provider mOAuthProvider;
    private ActionBar mActionBar = null;
    private Context mContext;
    private String mAuthorizationCode;
    /**
     * Semicolon-separated list of accepted account emails from the ACCOUNT extra; the signed-in
     * email must equal one entry for RESULT_OK.
     */
    private String mAccount = "";
    private FrameLayout mWebLayout;
    private boolean mIsTranslucent = true;
    /**
     * Set once a redirect with a non-empty code arrives; a load-error message still queued in
     * handler is then ignored instead of finishing with code 3.
     */
    private boolean mIsPageFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_oauth2_webview);
        // A masked screen size of SMALL or NORMAL locks portrait; LARGE and XLARGE leave
        // orientation to the system.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        initUI();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + event.getKeyCode());
        return super.onKeyDown(keyCode, event);
    }

    private void initUI() {
        mWebView = findViewById(R.id.oauth_webpage);
        mLoadingLayout = findViewById(R.id.auth_loading);
        mAuthInformationLayout = findViewById(R.id.auth_information);
        mWebLayout = findViewById(R.id.auth_web);
        mLoadingLayout.setVisibility(View.GONE);
        Button authBtn = findViewById(R.id.auth_ok);
        authBtn.setOnClickListener(onClickListener);
        Intent intent = getIntent();
        if (intent != null) {
            mAccount = intent.getStringExtra("ACCOUNT");
        }
        mContext = this;
        mActionBar = getActionBar();
        // Config is always loaded for id google; the authorization URL, redirect URI and token
        // endpoints all come from its oauth2 XML entry.
        mOAuthProvider = new OAuth2Provider(mContext, "google");
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled for the provider's sign-in pages, and WebView form-data saving is
        // turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        mWebView.setWebViewClient(new OAuth2WebViewClient());
        // The web area stays hidden until auth_ok is pressed, and no code has been captured yet.
        mWebLayout.setVisibility(View.INVISIBLE);
        mIsPageFinished = false;
    }

    /**
     * Looks up the platform dimen status_bar_height by name and returns its size in pixels, or 0
     * when the system defines no such resource.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets or clears only the FLAG_TRANSLUCENT_STATUS bit, using OR or AND-NOT so the other window
     * flags keep their values, then reapplies the attributes.
     */
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, " --- onResume");
    }

    /**
     * Each stop resets the result to RESULT_CANCELED and lifts status bar restrictions with
     * DISABLE_NONE through Constants.adjustStatusBarLocked.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, " --- onStop");
        setResult(Activity.RESULT_CANCELED);

        Constants.adjustStatusBarLocked(this, StatusBarManager.DISABLE_NONE);
        Log.i("OAuth2WebClientFragment", "StatusBarManager.DISABLE_NONE");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tapping auth_ok swaps the information panel for the web area and starts the authorization
     * page load.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mWebLayout.setVisibility(View.VISIBLE);
            mAuthInformationLayout.setVisibility(View.INVISIBLE);
            loadAuthPage();
        }
    };

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource and returns that size
     * in pixels.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mIsTranslucent) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stores true under isActivityTranslate, whatever mIsTranslucent holds.
        outState.putBoolean("isActivityTranslate", true);
    }

    /**
     * Bound to the thread that creates the activity; a SENDERROR message finishes with result 3
     * and the error description under autherrorcontent, unless a code was captured first.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SENDERROR && !mIsPageFinished) {
                Log.d(TAG, "onReceivedError --- +errorcode ");
                Intent intent = new Intent();
                intent.putExtra("autherrorcontent", (String) msg.obj);
                setResult(3, intent);
                OAuth2WebClientFragment.this.finish();
            }
        }
    };

    /**
     * A fresh client is attached because onPageFinished detaches it once a code arrives. All
     * cookies are cleared so the sign-in page starts without earlier sessions, then the URL
     * without login hint loads and the loading panel shows.
     */
    private void loadAuthPage() {
        if (mWebView != null) {
            mWebView.setWebViewClient(new OAuth2WebViewClient());
            CookieManager.getInstance().removeAllCookie();
            String authorizationRequestURL = mOAuthProvider.getAuthorizationRequestURL();
            mWebView.loadUrl(authorizationRequestURL);
            mWebView.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page callbacks that hide the loading panel, route load errors through handler and capture
     * the authorization code from the redirect.
     */
    class OAuth2WebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            mLoadingLayout.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
            Message msg = new Message();
            msg.what = SENDERROR;
            msg.obj = description;
            // The 100 ms delay gives onPageFinished a chance to capture a code first;
            // handleMessage checks mIsPageFinished before failing.
            handler.sendMessageDelayed(msg, 100);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted --- url" + url);
            // A page that starts loading hides the loading panel shown by loadAuthPage.
            mLoadingLayout.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            Log.d(TAG, "onReceivedClientCertRequest --- ");
            super.onReceivedClientCertRequest(view, request);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished --- url" + url);
            mLoadingLayout.setVisibility(View.GONE);
            // Only pages under the configured redirect URI are examined; code= may appear anywhere
            // in the URL, but extraction expects the query to follow the redirect URI plus /?.
            if (url.startsWith(mOAuthProvider.getRedirectUri())) {
                if (url.indexOf("code=") != -1) {
                    String authorizationCode = extractCodeFromUrl(url);
                    if (!TextUtils.isEmpty(authorizationCode)) {
                        // Marked before the exchange so any queued load error is ignored;
                        // detaching the client and hiding the WebView keeps later page events from
                        // starting a second exchange.
                        mIsPageFinished = true;
                        setAuthorizationCode(authorizationCode);
                        Log.d(TAG, "setAuthorizationCode");
                        mWebView.setWebViewClient(null);
                        mWebView.setVisibility(View.INVISIBLE);
                        // The exchange runs off the main thread, and the task finishes the
                        // activity itself.
                        new ExchangeCodeForTokenTask().execute(getAuthorizationCode());
                    }
                } else if (url.indexOf("error=") != -1) {

                }
            }
        }
    }

    /**
     * Drops the redirect URI plus /? by length, splits the rest on & and returns the first code=
     * value, undecoded. With the URL R/?state=s&code=4x the parts are state=s and code=4x, giving
     * 4x. Returns an empty string when no part starts with code=.
     */
    private String extractCodeFromUrl(String url) {
        String[] params = (url.substring((mOAuthProvider.getRedirectUri() + "/?").length(),
                url.length())).split("&");
        for (String param : params) {
            if (param.startsWith("code=")) {
                return param.substring("code=".length(), param.length());
            }
        }
        return "";
    }

    private String getAuthorizationCode() {
        return mAuthorizationCode;
    }

    private void setAuthorizationCode(String mAuthorizationCode) {
        this.mAuthorizationCode = mAuthorizationCode;
    }

    /**
     * Shows the loading panel, exchanges the code and checks the account on a background thread,
     * then sets a final result in onPostExecute.
     */
    private class ExchangeCodeForTokenTask extends
            AsyncTask<String, Void, OAuthAuthenticator.AuthenticationResult> {

        @Override
        protected void onPreExecute() {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected OAuthAuthenticator.AuthenticationResult doInBackground(String... params) {
            // result stays null when params is empty or its first entry is null; that path neither
            // sets a result here nor finishes.
            OAuthAuthenticator.AuthenticationResult result = null;
            // The result code is set and finish() is called here, on the background thread. An
            // IOException, like a refused code, finishes with 3.
            if ((params.length > 0) && (params[0] != null)) {
                OAuthAuthenticator oauth2 = new OAuthAuthenticator();
                try {
                    result = oauth2.requestAccess(mOAuthProvider, params[0], true);
                    // A null result from requestAccess finishes with code 3, the same as an
                    // IOException.
                    if (result == null) {
                        setResult(3);
                        OAuth2WebClientFragment.this.finish();
                    } else {
                        // The access token fetches the signed-in email, which decides between
                        // RESULT_OK and 1.
                        String email = oauth2.getUserInfo(mOAuthProvider, result.mAccessToken);
                        if (isSyncedAccount(mAccount, email)) {
                            setResult(Activity.RESULT_OK);
                        } else {
                            setResult(1);
                        }
                        Log.d(TAG, "AuthenticationResult = " + result.toString()
                                + "  -- email = " + email);
                        OAuth2WebClientFragment.this.finish();
                    }
                } catch (IOException ie) {
                    setResult(3);
                    OAuth2WebClientFragment.this.finish();
                    return null;
                }
            }
            return result;
        }

        /**
         * Splits the allowed list on semicolons and compares each entry with equals, so matching
         * is exact and case-sensitive: one;two with two returns true, with Two returns false.
         */
        private boolean isSyncedAccount(String emailStr, String syncEmail) {
            String emails[] = emailStr.split(";");
            for (String email : emails) {
                if (syncEmail.equals(email)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the main thread after doInBackground; a null result, which includes the no-code
         * and failure paths, sets RESULT_CANCELED, and any token result sets RESULT_OK.
         */
        @Override
        protected void onPostExecute(OAuthAuthenticator.AuthenticationResult result) {
            if (result == null) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                Log.d(TAG, "" + result);
                setResult(Activity.RESULT_OK);
            }
        }
    }

}
