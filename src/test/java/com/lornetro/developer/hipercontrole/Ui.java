/*
 * Drives the app through Robolectric from the tests. click and confirm both end with idle(), so
 * work posted to the paused main looper within two seconds runs before the test asserts. dialog,
 * confirm and toast read whatever was shown last, so call them right after the action that shows
 * it. tapTarget searches the activity's window views for an overlay.
 */
package com.lornetro.developer.hipercontrole;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.lornetro.developer.hipercontrole.data.TaxaDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user: start screens, idle the main looper, answer dialogs, read toasts. */
class Ui {
    static <T extends Activity> T start(Class<T> activity) {
        // setup() runs the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Starts the activity that the given one started last, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // If nothing was started, intent is null and getComponent throws; otherwise the class name
        // must match before the activity is built with that intent.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void idle() {
        // Advances the main looper clock by two seconds and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static MaterialDialog dialog() {
        // The cast fails if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(String input) {
        MaterialDialog dialog = dialog();
        // A null input skips typing, for dialogs that only need the positive button.
        if (input != null) dialog.getInputEditText().setText(input);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static TaxaDatabaseHelper store() {
        // Each call wraps the application context in a new helper.
        return new TaxaDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** The tap target shown over the activity, or null. */
    static TapTargetView tapTarget(Activity activity) {
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first TapTargetView found.
     */
    private static TapTargetView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TapTargetView) return (TapTargetView) child;
            // When a child subtree holds a match, the search runs again on it to return that view.
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}
