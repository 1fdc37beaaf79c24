/*
 * Robolectric tests for AntiTheftService, driven through the Messenger its onBind returns, and for
 * the two phone-protect pages. Each request goes out as a Message with a Bundle and a replyTo
 * Messenger on the main looper, and the first reply is kept. Flags persist to the file whose path
 * the AntiTheft property names, a fresh temporary file per test. Lock changes go to a
 * LockPatternUtils swapped into the service. It is backed by a proxy that records every
 * ILockSettings call, so credentials can be checked afterwards.
 */
package com.teltario.setupwizard.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemProperties;
import android.widget.TextView;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.teltario.setupwizard.R;
import com.teltario.setupwizard.SetupWizardActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies of the replies delivered for the current send, cleared when it starts.
     */
    private final List<Message> replies = new ArrayList<>();
    /** Calls that reached the lock-settings service: method name, then its arguments. */
    private final List<Object[]> lockCalls = new ArrayList<>();
    private Messenger service;

    @Before
    public void bind() throws Exception {
        // Points the partition path at a new, empty file for this test.
        SystemProperties.set(AntiTheft.AntiTheftProperty, tmp.newFile("persist").getPath());
        AntiTheftService s = Robolectric.buildService(AntiTheftService.class).create().get();
        service = new Messenger(s.onBind(new Intent()));
        // Robolectric has no lock-settings service: give LockPatternUtils one that records.
        ILockSettings settings = (ILockSettings) Proxy.newProxyInstance(
                ILockSettings.class.getClassLoader(), new Class<?>[] {ILockSettings.class},
                (proxy, m, args) -> {
                    lockCalls.add(new Object[] {m.getName(), args});
                    // Boolean methods answer true, so callers see success. All other methods
                    // return null.
                    return m.getReturnType() == boolean.class ? (Object) true : null;
                });
        // Done after create, so the instance the service built is the one replaced.
        ReflectionHelpers.setField(s, "mLockPatternUtils",
                new LockPatternUtils(RuntimeEnvironment.getApplication(), settings));
    }

    private Message send(int what, Bundle data) throws Exception {
        replies.clear();
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // The reply handler runs on the main looper, so idling after send delivers both the
        // request and its reply.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // Copies the reply because the looper recycles a message once handleMessage
                // returns.
                replies.add(Message.obtain(reply));
            }
        });
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the service sent no reply at all.
        return replies.isEmpty() ? null : replies.get(0);
    }

    private static Bundle bundle(String key, boolean value) {
        Bundle b = new Bundle();
        b.putBoolean(key, value);
        return b;
    }

    /**
     * Walks the recorded calls newest first and returns the first argument of the latest
     * setLockCredential, or null if none was made.
     */
    private LockscreenCredential lastCredential() {
        for (int i = lockCalls.size() - 1; i >= 0; i--) {
            if ("setLockCredential".equals(lockCalls.get(i)[0])) {
                return (LockscreenCredential) ((Object[]) lockCalls.get(i)[1])[0];
            }
        }
        return null;
    }

    @Test
    public void flagsAreSavedToThePartitionAndReadBackAndInitResetsThem() throws Exception {
        // A save answers with MSG_RESULT, whose result boolean reports whether the write
        // succeeded.
        Message r = send(AntiTheftService.MSG_SAVE_IS_TRUSTED, bundle("isTrusted", true));
        assertEquals(AntiTheftService.MSG_RESULT, r.what);
        assertTrue(r.getData().getBoolean("result"));
        send(AntiTheftService.MSG_SAVE_IS_PHONE_PROTECTED, bundle("isPhoneProtected", true));

        // GETINFO answers with MESSAGE_READ_PST carrying both flags and an ACCOUNT string. ACCOUNT
        // is empty here because no account was saved.
        r = send(AntiTheftService.MSG_GETINFO, new Bundle());
        assertEquals(AntiTheftUtils.MESSAGE_READ_PST, r.what);
        assertTrue(r.getData().getBoolean("ISTRUSTED"));
        assertTrue(r.getData().getBoolean("ISPHONEPROTECTED"));
        assertEquals("", r.getData().getString("ACCOUNT"));

        // 5 saves "both": protected, not trusted.
        assertTrue(send(AntiTheftService.MSG_SAVE_BOOLEAN_ALL, new Bundle()).getData().getBoolean("result"));
        r = send(AntiTheftService.MSG_GETINFO, new Bundle());
        assertFalse(r.getData().getBoolean("ISTRUSTED"));
        assertTrue(r.getData().getBoolean("ISPHONEPROTECTED"));

        // 6 resets the flags, clears the lock and enables the lock screen; it sends no reply.
        lockCalls.clear();
        assertNull(send(AntiTheftService.MSG_INIT, new Bundle()));
        // Clearing the lock shows up as a setLockCredential with the empty credential.
        assertEquals(LockscreenCredential.createNone(), lastCredential());
        // The last recorded call is taken as the boolean setting. Its second argument, the value,
        // must be false.
        Object[] setBoolean = (Object[]) lockCalls.get(lockCalls.size() - 1)[1];
        assertEquals(Boolean.FALSE, setBoolean[1]);
        r = send(AntiTheftService.MSG_GETINFO, new Bundle());
        assertFalse(r.getData().getBoolean("ISPHONEPROTECTED"));
    }

    @Test
    public void passwordPinAndPatternBecomeTheScreenLock() throws Exception {
        Bundle pw = new Bundle();
        pw.putString("pw", "1234");
        pw.putInt("quality", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        // At numeric quality, "1234" becomes a PIN credential. The next step shows the same path
        // giving a password at alphanumeric quality.
        assertTrue(send(AntiTheftService.MSG_SAVE_PW, pw).getData().getBoolean("result"));
        assertEquals(LockscreenCredential.createPin("1234"), lastCredential());

        pw.putString("pw", "secret1");
        pw.putInt("quality", DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        send(AntiTheftService.MSG_SAVE_PW, pw);
        assertEquals(LockscreenCredential.createPassword("secret1"), lastCredential());

        Bundle pattern = new Bundle();
        // Pattern cells arrive as chars of value 0, 1, 2 and 4. The credential stores each as its
        // index plus one, giving the digits "1235".
        pattern.putString("pw", "\0\1\2\4");
        assertTrue(send(AntiTheftService.MSG_SAVE_PATTERN, pattern).getData().getBoolean("result"));
        LockscreenCredential c = lastCredential();
        assertTrue(c.isPattern());
        assertEquals("1235", new String(c.getCredential()));
    }

    @Test
    public void withoutThePartitionSavesFailAndNoInfoIsSent() throws Exception {
        // A partition that cannot be written: the save reports failure.
        SystemProperties.set(AntiTheft.AntiTheftProperty, tmp.newFolder().getPath());
        assertFalse(send(AntiTheftService.MSG_SAVE_IS_TRUSTED, bundle("isTrusted", true))
                .getData().getBoolean("result"));
        // An empty path fails the same way, and GETINFO then sends no reply.
        SystemProperties.set(AntiTheft.AntiTheftProperty, "");
        assertFalse(send(AntiTheftService.MSG_SAVE_IS_TRUSTED, bundle("isTrusted", true))
                .getData().getBoolean("result"));
        assertNull(send(AntiTheftService.MSG_GETINFO, new Bundle()));
    }

    private static void show(Activity host, Fragment f) {
        // commitNow attaches the fragment at once so its view exists. The idle runs anything its
        // start-up posted.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneProtectPageStartsTheLockSetupFromTheWizard() {
        SetupWizardActivity host = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        // Cleared so activities the wizard started while setting up are not counted as started by
        // the page.
        shadowOf(host).clearNextStartedActivities();
        PhoneProtectFragment page = new PhoneProtectFragment();
        show(host, page);
        assertEquals(host.getString(R.string.phone_protect_title), host.getActionBar().getTitle());
        // The content1 text starts with a bullet and three spaces.
        assertTrue(((TextView) page.getView().findViewById(R.id.content1)).getText().toString()
                .startsWith("\u2022   "));

        page.getView().findViewById(R.id.phone_protect_learnmore_button).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        page.getView().findViewById(R.id.phone_protect_screenlock_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(host).getNextStartedActivityForResult();
        // The screen-lock button starts ChooseLockGeneric for a result under
        // REQUEST_CODE_LOCK_SCREEN, with STARTFROMSETUPWIZARD set to true.
        assertEquals(AntiTheftUtils.REQUEST_CODE_LOCK_SCREEN, started.requestCode);
        assertEquals("com.android.settings.ChooseLockGeneric",
                started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("STARTFROMSETUPWIZARD", false));

        // Hosted elsewhere, the cast fails and nothing starts.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneProtectFragment elsewhere = new PhoneProtectFragment();
        show(other, elsewhere);
        // Cleared after show, so only the button click is checked.
        shadowOf(other).clearNextStartedActivities();
        elsewhere.getView().findViewById(R.id.phone_protect_screenlock_button).performClick();
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void completePageShowsItsTitleAndLearnMoreDoesNothing() {
        // A plain Activity host is enough for this page. It sets the action-bar title, and its
        // learn-more button starts nothing.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneProtectCompleteFragment page = new PhoneProtectCompleteFragment();
        show(host, page);
        assertEquals(host.getString(R.string.phone_protect_title), host.getActionBar().getTitle());
        page.getView().findViewById(R.id.phone_protect_complete_learnmore_button).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
