/*
 * Starts every launcher activity of the app inside Robolectric and prints each new window's type,
 * screen brightness and visible texts. The overlay grant is read from a system property, and each
 * resolved activity is built with setup(). A shared set keeps windows left by earlier activities
 * from being printed again.
 */
package jp.miletra.screenoff;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start, not a test: `mvn -B test -Dtest=Launch [-Doverlay=granted]`. Starts each MAIN/LAUNCHER
 * activity of the app, as a home screen does, with Robolectric as the device, and prints the
 * windows it puts on screen. -Doverlay=granted stands for the user having allowed the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The method makes no assertions, so it fails only by throwing, for example when a resolved
     * name cannot be loaded as an Activity class.
     */
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any value other than exactly "granted", including an absent property, leaves the overlay
        // denied.
        ShadowSettings.setCanDrawOverlays("granted".equals(System.getProperty("overlay")));
        // setPackage limits the query to this app's own launcher entries.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Set<View> printed = new HashSet<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(home, 0)) {
            String name = info.activityInfo.name;
            System.out.println("== " + name);
            // Copying home keeps its action and category, so the activity receives the same kind
            // of intent a launcher sends. NEW_TASK matches a start from outside any task.
            Intent start = new Intent(home).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), start).setup();
            // The list holds every window still attached, including those of activities started
            // earlier in the loop.
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                // add returns false for a window that was already printed, so each window is
                // printed only once.
                if (!printed.add(window)) {
                    continue;
                }
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                System.out.println("window type " + params.type + ", screenBrightness " + params.screenBrightness);
                printTexts(window);
            }
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its parents is hidden, so only texts that would
        // be visible are printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": \"" + ((TextView) view).getText() + "\"");
        }
        // Walks the view tree depth-first, printing texts in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
