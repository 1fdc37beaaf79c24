/*
 * Robolectric tests for the OAuth2WebClientFragment activity signing in against a local
 * SignInServer. The server knows one signed-in account and the google provider's client id. The
 * ACCOUNT extra lists the expected accounts, separated by semicolons. openSignInPage presses OK
 * and reads the redirect the loaded page answers with. finishAfterPage hands a URL to the
 * WebViewClient, waits for the activity to finish and returns its result code. The expected codes
 * are RESULT_OK when the signed-in account is in the list, 1 when it is not, and 3 for a refused
 * code, a lost server or a page error.
 */
package com.teltario.setupwizard.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltario.setupwizard.R;
import com.teltario.stubs.oauth2.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

/** mcc001 (the test network) points the provider's endpoints at the loopback stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class OAuth2Test {
    private SignInServer server;
    private OAuth2WebClientFragment activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        OAuth2Provider google = new OAuth2Provider(
                org.robolectric.RuntimeEnvironment.getApplication(), "google");
        // Started per test on the fixed test port and stopped in tearDown.
        server = new SignInServer(SignInServer.TEST_PORT, "me@example.com", google.getClientId());
        activity = Robolectric.buildActivity(OAuth2WebClientFragment.class,
                new Intent().putExtra("ACCOUNT", "old@example.com;me@example.com")).setup().get();
        web = (WebView) activity.findViewById(R.id.oauth_webpage);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps OK, then follows the loaded page to the redirect as the WebView would. */
    private String openSignInPage() throws Exception {
        // Before OK, auth_web is hidden. After it, auth_web shows and auth_information hides.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.auth_web).getVisibility());
        activity.findViewById(R.id.auth_ok).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_web).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.auth_information).getVisibility());
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl())
                .openConnection();
        // Redirects are not followed, so the Location header, the URL the page sends the browser
        // to next, can be returned.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        return redirect;
    }

    private int finishAfterPage(String url) throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling started and then finished mirrors the order in which a WebView reports a page.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // Polls up to 500 times at 10 ms, about five seconds, and then requires the activity to be
        // finishing.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void signedInAccountOfTheListFinishesOk() throws Exception {
        assertEquals(Activity.RESULT_OK, finishAfterPage(openSignInPage()));
    }

    @Test
    public void otherAccountGivesOneAndRefusedCodeOrLostServerGivesThree() throws Exception {
        // Each rebuild replaces both activity and web, so the helpers act on the new activity.
        activity = Robolectric.buildActivity(OAuth2WebClientFragment.class,
                new Intent().putExtra("ACCOUNT", "old@example.com")).setup().get();
        web = (WebView) activity.findViewById(R.id.oauth_webpage);
        assertEquals(1, finishAfterPage(openSignInPage()));

        activity = Robolectric.buildActivity(OAuth2WebClientFragment.class,
                new Intent().putExtra("ACCOUNT", "me@example.com")).setup().get();
        web = (WebView) activity.findViewById(R.id.oauth_webpage);
        openSignInPage();
        // The page is opened only for its view changes. The code handed back is one the server
        // never issued.
        assertEquals(3, finishAfterPage("http://localhost/?code=not-issued"));

        activity = Robolectric.buildActivity(OAuth2WebClientFragment.class,
                new Intent().putExtra("ACCOUNT", "me@example.com")).setup().get();
        web = (WebView) activity.findViewById(R.id.oauth_webpage);
        String redirect = openSignInPage();
        // Stopping the server after the redirect makes the exchange that follows fail.
        server.stop();
        assertEquals(3, finishAfterPage(redirect));
    }

    @Test
    public void pageErrorFinishesWithThreeAndItsDescription() throws Exception {
        openSignInPage();
        // Error code -2 with a description. The description comes back in the result intent's
        // autherrorcontent extra.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "x");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals("host lookup", shadowOf(activity).getResultIntent()
                .getStringExtra("autherrorcontent"));
    }
}
