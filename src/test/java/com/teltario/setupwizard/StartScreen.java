/*
 * Runs one chosen activity under Robolectric, named by the screen system property, through its
 * full lifecycle and lets the main looper run. It then prints the title, every visible non-empty
 * text in view-tree order indented by depth, the latest dialog if it is showing, the intent the
 * screen started and whether it finished. When a sets property is given, it is turned into the
 * restore-set bundle that a restore screen reads from the data extra.
 */
package com.teltario.setupwizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one program under Robolectric and prints what its screen shows:
 * mvn -q test -Dtest=StartScreen -Dscreen=SetupWizardActivity
 * (RestoreActivity takes its restore sets as -Dsets="Phone backup:11,Tablet:12")
 * (not a test: surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "SetupWizardActivity");
        // A bare class name gets the app's package prepended, so WelcomeActivity becomes
        // com.teltario.setupwizard.WelcomeActivity. asSubclass throws ClassCastException if the
        // named class is not an Activity.
        Class<? extends Activity> type = Class.forName(
                name.startsWith("com.") ? name : "com.teltario.setupwizard." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String sets = System.getProperty("sets");
        if (sets != null) {
            // RestoreActivity's "data": the restore sets as name:token pairs, comma-separated.
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> tokens = new ArrayList<>();
            // Each pair splits at its last colon, so "Phone backup:11" gives the name "Phone
            // backup" and the token "11". A pair with no colon, or an empty sets value, makes
            // substring throw StringIndexOutOfBoundsException.
            for (String set : sets.split(",")) {
                names.add(set.substring(0, set.lastIndexOf(':')));
                tokens.add(set.substring(set.lastIndexOf(':') + 1));
            }
            Bundle data = new Bundle();
            data.putStringArrayList("restore_name", names);
            data.putStringArrayList("restore_token", tokens);
            intent.putExtra("data", data);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        // Runs the work posted to the main looper, so views and dialogs that appear only after the
        // lifecycle ends are present before printing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog can already be dismissed, so it is printed only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("-> starts " + next);
        }
        System.out.println(activity.isFinishing() ? "(finished)" : "(showing)");
    }

    private static void print(View view, String indent) {
        // An INVISIBLE or GONE view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds one space of indent.
                print(group.getChildAt(i), indent + " ");
            }
        }
    }
}
