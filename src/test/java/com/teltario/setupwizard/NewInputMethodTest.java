/*
 * Tests the standalone input method activity, which lists the modes of a keyboard reached through
 * a bound mode service as check box rows and writes each change back through that service.
 * startWithKeyboard registers the keyboard with the input method manager and binds its mode
 * service, either directly or through a proxy that throws DeadObjectException for one named call.
 * It then starts the activity and returns its fragment. The tests cover skipping on when no
 * keyboard is present, failing service calls, the mode counter and its popup, and the lowest and
 * highest number of chosen modes.
 */
package com.teltario.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.teltario.a.inputmode.SelectInputMode;
import com.teltario.a.inputmode.SelectInputModeStub;
import com.teltario.ime.SelectInputModeService;
import com.teltario.setupwizard.util.SetupConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewInputMethodTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SelectInputMode keyboard;
    private ActivityController<NewInputMethodActivity> controller;

    @After
    public void reset() {
        // The flag is static and would otherwise carry one test's value into the next.
        SetupConstants.sAllowCancel = false;
    }

    private NewInputMethodActivity start() {
        controller = Robolectric.buildActivity(NewInputMethodActivity.class,
                new Intent("com.teltario.setupwizard.NEWINPUTWETHOD")).setup();
        return controller.get();
    }

    /**
     * Installs the keyboard and serves its mode service. The call named dying fails as a dead
     * keyboard's would: for Deutsch's mode (201) alone where it takes a mode.
     */
    private NewInputMethodFragment startWithKeyboard(String dying) {
        // One input method under the keyboard's package is what makes the page treat a keyboard as
        // present.
        InputMethodInfo ime = new InputMethodInfo("com.teltario.ime", "com.teltario.ime.IME", "IME", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Collections.singletonList(ime));
        // The test keeps its own interface on the service's binder so it can read back the state
        // the page writes.
        android.os.IBinder binder = Robolectric.setupService(SelectInputModeService.class).onBind(null);
        keyboard = SelectInputModeStub.asInterface(binder);
        if (dying != null) {
            SelectInputMode live = keyboard;
            Binder dead = new Binder();
            // The proxy is attached under the interface descriptor, so asInterface on this Binder
            // returns the proxy and calls reach it directly.
            dead.attachInterface((SelectInputMode) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SelectInputMode.class}, (p, m, args) -> {
                        // Calls with no arguments fail whenever they match the name; calls with
                        // arguments fail only when the first one is 201.
                        if (m.getName().equals(dying) && (args == null || args[0].equals(201))) {
                            throw new DeadObjectException();
                        }
                        try {
                            // Unwrapping InvocationTargetException rethrows the service's own
                            // exception instead of the reflection wrapper.
                            return m.invoke(live, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }), "com.teltario.ime.api.ISelectInputMode");
            binder = dead;
        }
        // Any bind for this action and package now yields the chosen binder, which is how the
        // activity reaches the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.teltario.ime.api.ISelectInputMode").setPackage("com.teltario.ime"),
                new ComponentName("com.teltario.ime", SelectInputModeService.class.getName()), binder);
        NewInputMethodActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();
        return (NewInputMethodFragment) activity.getFragmentManager()
                .findFragmentById(R.id.input_method_fragment);
    }

    private CheckBoxPreference row(NewInputMethodFragment fragment, String title) {
        return (CheckBoxPreference) fragment.findPreference(title);
    }

    private String count(NewInputMethodFragment fragment) {
        return ((TextView) fragment.getActivity().getActionBar().getCustomView()
                .findViewById(R.id.countView)).getText().toString();
    }

    @Test
    public void withoutKeyboardGoesOnToDataConnection() {
        NewInputMethodActivity activity = start();
        // With no input method listed, the activity finishes at once and starts the data
        // connection step.
        assertTrue(activity.isFinishing());
        assertEquals("com.teltario.setupwizard.DATACONNECTION",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeadKeyboardCallDropsOnlyItsModeAndNoModesLeaveThePageEmpty() throws Exception {
        // When labels fail only for 201, nine of the ten language rows remain and the Deutsch row
        // is not a check box.
        NewInputMethodFragment fragment = startWithKeyboard("getModeLabel");
        assertEquals(9, fragment.footerPreference.getPreferenceCount());
        assertFalse(fragment.findPreference("Deutsch") instanceof CheckBoxPreference);

        fragment = startWithKeyboard("getInputState");
        // Pausing and resuming rebuilds the list, and it is left empty when every input state read
        // fails.
        controller.pause().resume();
        assertEquals(0, fragment.footerPreference.getPreferenceCount());
    }

    @Test
    public void listsKeyboardModesAndWritesChoicesBack() throws Exception {
        // Set before starting because the page reads and clears the flag while it sets up.
        SetupConstants.sAllowCancel = true;
        NewInputMethodFragment fragment = startWithKeyboard(null);
        // Ten languages; the header and the symbols mode are not offered.
        assertEquals(10, fragment.footerPreference.getPreferenceCount());
        assertTrue(row(fragment, "English").isChecked());
        assertFalse(row(fragment, "Deutsch").isChecked());
        assertEquals("1", count(fragment));
        // The one-shot allow-cancel turns the mode switch on once.
        assertFalse(SetupConstants.sAllowCancel);
        assertTrue(keyboard.isModeSwitchEnabled());

        fragment.clickPreference(row(fragment, "Deutsch"));
        assertTrue(row(fragment, "Deutsch").isChecked());
        // Read straight from the service, which shows the check reached the keyboard and did not
        // only change the row.
        assertTrue(keyboard.isModeAvailable(keyboard.getModeId(3)));
        assertFalse(keyboard.isModeSwitchEnabled());
        assertEquals("2", count(fragment));

        // The popup lists the chosen; picking one there unchecks it.
        fragment.getActivity().getActionBar().getCustomView().findViewById(R.id.countView).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(2, popup.getListView().getAdapter().getCount());
        // The test does not rely on the popup's order, so English's position is looked up before
        // it is clicked.
        int english = "English".equals(popup.getListView().getItemAtPosition(0)) ? 0 : 1;
        popup.getListView().performItemClick(null, english, english);
        assertFalse(row(fragment, "English").isChecked());
        assertFalse(keyboard.isModeAvailable(keyboard.getModeId(2)));
        assertEquals("1", count(fragment));

        // The right control starts the data connection step, and the left one finishes the
        // activity.
        fragment.getActivity().findViewById(R.id.right_image).performClick();
        assertEquals("com.teltario.setupwizard.DATACONNECTION",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getAction());
        fragment.getActivity().findViewById(R.id.left_image).performClick();
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void keepsAtLeastOneAndAtMostTheLimit() throws Exception {
        NewInputMethodFragment fragment = startWithKeyboard(null);
        // Unchecking the only checked mode is refused with a toast, and the mode stays available
        // in the service.
        fragment.clickPreference(row(fragment, "English"));
        assertTrue(row(fragment, "English").isChecked());
        assertTrue(keyboard.isModeAvailable(keyboard.getModeId(2)));
        assertEquals(app.getString(R.string.one_language_required), ShadowToast.getTextOfLatestToast());

        // These seven plus English make eight. The next click, on Svenska, is over the limit: it
        // is refused with a toast, the mode stays unavailable and the counter stays at 8.
        String[] more = {"Deutsch", "Español", "Français", "Italiano", "Nederlands", "Polski", "Português"};
        for (String title : more) {
            fragment.clickPreference(row(fragment, title));
        }
        assertEquals("8", count(fragment));
        fragment.clickPreference(row(fragment, "Svenska"));
        assertFalse(row(fragment, "Svenska").isChecked());
        assertFalse(keyboard.isModeAvailable(keyboard.getModeId(10)));
        assertEquals(app.getString(R.string.multiple_language_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("8", count(fragment));
    }
}
