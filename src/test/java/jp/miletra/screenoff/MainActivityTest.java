/*
 * Checks MainActivity's black overlay: whether it appears or a permission dialog does, its colour
 * and brightness, and the broadcasts sent on start. It also checks each way the overlay ends: a
 * screen tap, a stored count of quick overlay taps, leaving, returning or being destroyed.
 * launch() seeds the preferences and grants the overlay, and overlay() finds the window by type
 * after draining the main looper, so deferred removals are seen. Endings driven by the 1 s timers
 * use waitPastTimers(), which sleeps in real time. ConfigActivityTest also uses overlay() and
 * overlayBrightness().
 */
package jp.miletra.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores the preferences, grants the overlay permission and starts MainActivity. */
    private ActivityController<MainActivity> launch(int brightness, int filterRemoveCount) {
        // commit() writes synchronously, so both values are stored before setup() runs the
        // activity's start-up.
        app.getSharedPreferences("MY_DATA", Context.MODE_PRIVATE).edit()
                .putInt("pref_Brightness", brightness)
                .putInt("pref_FilterRemoveCount", filterRemoveCount)
                .commit();
        // The grant is set before the activity is built so that its start-up finds the permission
        // already given.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The app's overlay window, or null, once the main thread has run what is due (removeView is deferred). */
    static View overlay() {
        // Without this idle, a window whose removal was posted but not yet run would still be
        // listed and reported as the overlay.
        shadowOf(Looper.getMainLooper()).idle();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Windows are matched by type, not by content, and the first overlay-type window found
            // is returned.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return window;
            }
        }
        return null;
    }

    static float overlayBrightness() {
        // This throws NullPointerException when no overlay is showing, so it is only called while
        // one is expected.
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).screenBrightness;
    }

    /** Lets the real 1 s timers fire, then runs what they posted to the main thread. */
    static void waitPastTimers() throws InterruptedException {
        // 1300 ms leaves 300 ms of slack beyond the 1 s timers.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withPermission_blacksOutAtStoredBrightnessAndNotifiesResidents() {
        launch(40, 0);

        TextView overlayText = overlay().findViewById(R.id.overlay_TextView);
        assertEquals(Color.BLACK, ((ColorDrawable) overlayText.getBackground()).getColor());
        // A stored 40 becomes 40 / 200 = 0.2.
        assertEquals(0.2f, overlayBrightness(), 1e-6f);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Exactly three broadcasts are expected, in this order, each with message_id 999991. Only
        // the endings of the actions are compared.
        assertEquals(3, broadcasts.size());
        String[] endings = {"screenkeep", "screenkeepplus", "screenoffproximity"};
        for (int i = 0; i < 3; i++) {
            assertTrue(broadcasts.get(i).getAction().endsWith(endings[i]));
            assertEquals(999991, broadcasts.get(i).getIntExtra("message_id", 0));
        }
    }

    @Test
    public void brightnessBelowTheFloor_isRaisedTo001() {
        // A stored 0 gives 0.01, and so does 1, since 1 / 200 = 0.005 is below the floor. The
        // first activity is destroyed so that its overlay is gone and overlay() finds the second
        // one.
        ActivityController<MainActivity> zero = launch(0, 0);
        assertEquals(0.01f, overlayBrightness(), 1e-6f);
        zero.pause().stop().destroy();
        launch(1, 0);
        assertEquals(0.01f, overlayBrightness(), 1e-6f);
    }

    @Test
    public void withoutPermission_asksForItAndCancelEndsTheTask() {
        // launch() is not used here, so no overlay grant is set and no preferences are seeded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a scroll container whose first child holds the message text as its
        // first child.
        ViewGroup scroll = (ViewGroup) shadowOf(dialog).getView();
        TextView text = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.common_permission_SYSTEM_ALERT_WINDOW), text.getText().toString());
        assertNull(overlay());
        // Without the permission, no broadcasts are expected at all.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The idle runs whatever the click posted, so the finish has taken effect before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermission_okOpensTheOverlaySetting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, started.getDataString());
        // The flags must be exactly NEW_TASK, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheScreen_removesTheOverlayAndFinishes() {
        MainActivity activity = launch(40, 0).get();
        // main_TextView belongs to the activity's own layout, not to the overlay, yet tapping it
        // is still expected to remove the overlay as well.
        activity.findViewById(R.id.main_TextView).performClick();
        assertNull(overlay());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickTapsOnTheOverlay_dismissAtTheStoredCount() throws InterruptedException {
        MainActivity activity = launch(40, 3).get();
        View overlayText = overlay().findViewById(R.id.overlay_TextView);

        // The first tap is followed by a wait of more than 1 s. The next two taps make only 2
        // within the window, which is short of the stored 3.
        overlayText.performClick();
        waitPastTimers();
        overlayText.performClick();
        overlayText.performClick();
        assertFalse("a tap more than 1 s before the others does not count", activity.isFinishing());
        assertNotNull(overlay());

        // This third tap within 1 s reaches the stored count of 3.
        overlayText.performClick();
        assertNull(overlay());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsOnTheOverlay_doNothingWhenTheCountIsOff() {
        MainActivity activity = launch(40, 0).get();
        View overlayText = overlay().findViewById(R.id.overlay_TextView);
        // Six taps is more than the highest count of 5, yet with 0 stored none of them should end
        // anything.
        for (int i = 0; i < 6; i++) {
            overlayText.performClick();
        }
        assertNotNull(overlay());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheScreen_endsAboutOneSecondLater() throws InterruptedException {
        ActivityController<MainActivity> controller = launch(40, 3);
        // Pausing alone does not finish the activity; the end is expected only once the timer
        // fires.
        controller.pause();
        assertFalse(controller.get().isFinishing());
        overlay().findViewById(R.id.overlay_TextView).performClick(); // a tap does not cancel the end
        waitPastTimers();
        assertNull(overlay());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void returningToTheScreen_endsAtOnce() {
        ActivityController<MainActivity> controller = launch(40, 0);
        // Going through pause and then resume ends the activity immediately, without waiting for
        // the timer.
        controller.pause().resume();
        assertNull(overlay());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void destroying_removesTheOverlay() {
        // The full teardown is expected to remove the overlay window.
        launch(40, 0).pause().stop().destroy();
        assertNull(overlay());
    }
}
