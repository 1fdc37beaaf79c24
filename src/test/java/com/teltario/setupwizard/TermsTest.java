/*
 * Tests the terms step, TermsAndConditionsActivity, built with the TERMSANDCONDITIONS action and
 * taken through its full lifecycle. The wifi helper sets the connectivity state, and press clicks
 * a dialog button and then lets the main looper run. The tests check the ATT shortcut, the terms
 * link, the confirm dialog, saving the accept box on stop, and the dialog shown offline when an
 * FRP challenge is pending.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.setupwizard.util.FrpHelper;
import com.teltario.setupwizard.util.SetupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The terms step, started by TERMSANDCONDITIONS. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Before
    public void setUp() {
        // Clears FrpHelper's static sInstance field before every test, so no instance stored there
        // by an earlier test remains.
        ReflectionHelpers.setStaticField(FrpHelper.class, "sInstance", null);
    }

    private static ActivityController<TermsAndConditionsActivity> start() {
        return Robolectric.buildActivity(TermsAndConditionsActivity.class,
                new Intent("com.teltario.setupwizard.TERMSANDCONDITIONS")).setup();
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wifi and mobile get the same state, so false means no network of either kind. The
        // arguments after the states are subtype 0 and available true.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers may post work to the main looper, so it is run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attSkuGoesStraightToGoogleSetup() {
        // An ATT SKU is expected to skip the terms entirely, starting GOOGLESUW and finishing
        // during setup.
        SystemProperties.set(SetupUtils.SKU_PROPERTY, "ATT");
        TermsAndConditionsActivity activity = start().get();
        assertEquals("com.teltario.setupwizard.GOOGLESUW",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOpensTermsOnceConfirmGoesToGoogleSetupAndTheBoxIsSaved() {
        wifi(true);
        ActivityController<TermsAndConditionsActivity> controller = start();
        TermsAndConditionsActivity activity = controller.get();
        TextView description = activity.findViewById(R.id.terms_description_text);
        // The first ClickableSpan in the description text is the terms link.
        ClickableSpan link = ((Spanned) description.getText()).getSpans(
                0, description.getText().length(), ClickableSpan.class)[0];
        link.onClick(description);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.terms_url), view.getDataString());
        // A second click on the link starts nothing, so the terms page opens once per screen.
        link.onClick(description);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The right image acts as the next button. It opens a confirm dialog, and the positive
        // button leads to GOOGLESUW.
        activity.findViewById(R.id.right_image).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.teltario.setupwizard.GOOGLESUW",
                shadowOf(activity).getNextStartedActivity().getAction());

        ((CheckBox) activity.findViewById(R.id.terms_accept)).setChecked(false);
        // Pausing and stopping after unchecking should store eula_checkbox as false. The default
        // of true means the assertion fails if nothing was stored.
        controller.pause().stop();
        assertFalse(activity.getSharedPreferences("setupwizard_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("eula_checkbox", true));
    }

    @Test
    public void offlineWithAnFrpChallengeNextShowsTheExitDialog() {
        // With no network and SECURE_FRP_MODE set to 1, next is expected to show the exit dialog.
        // Its positive button finishes the screen without starting another.
        wifi(false);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.SECURE_FRP_MODE, 1);
        TermsAndConditionsActivity activity = start().get();
        activity.findViewById(R.id.right_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(2131427465), shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
