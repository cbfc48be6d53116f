/*
 * Drives ConfigActivity under Robolectric and checks that its controls read and write the
 * "MY_DATA" preferences that MainActivity is expected to read later. Each test seeds the
 * preferences before open() builds the activity, so the values are in place for its start-up. The
 * test then moves seek bars, changes check boxes or clicks views, and reads the stored values and
 * label texts back. The last test opens MainActivity in the same run and uses MainActivityTest's
 * static overlay helpers. That ties the brightness and tap count chosen here to how the black
 * overlay behaves.
 */
package jp.miletra.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * This is the same store name and mode that MainActivityTest seeds. Writes go through
     * commit(), so they are already stored when the activity reads them.
     */
    private final SharedPreferences pref =
            RuntimeEnvironment.getApplication().getSharedPreferences("MY_DATA", Context.MODE_PRIVATE);

    /**
     * setup() runs the whole create, start and resume cycle. Whatever the activity reads during
     * start-up therefore comes from the preferences as they stand at this call.
     */
    private ConfigActivity open() {
        return Robolectric.buildActivity(ConfigActivity.class).setup().get();
    }

    /**
     * Turns a view's text into a String so it can be compared with a formatted resource string.
     */
    private static String text(ConfigActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void brightness_isShownStoredAtOnceAndRaisedByTappingItsLabel() {
        // The seeded value 30 is expected both as the bar's position and inside the label text as
        // soon as the activity opens.
        pref.edit().putInt("pref_Brightness", 30).commit();
        ConfigActivity activity = open();
        SeekBar bar = activity.findViewById(R.id.SeekBar_Brightness);
        assertEquals(activity.getString(R.string.config_Brightness, 30), text(activity, R.id.TextView_Brightness));
        assertEquals(30, bar.getProgress());

        bar.setProgress(55);
        // Moving the bar is expected to store the value at once, with no separate save step. A
        // result of -1 would mean nothing was written.
        assertEquals(55, pref.getInt("pref_Brightness", -1));
        assertEquals(activity.getString(R.string.config_Brightness, 55), text(activity, R.id.TextView_Brightness));

        // Tapping the label raises the stored value by one, so 55 becomes 56.
        activity.findViewById(R.id.TextView_Brightness).performClick();
        assertEquals(56, pref.getInt("pref_Brightness", -1));

        // At 100 a tap leaves 100 stored, so the raise is expected to stop at that value.
        bar.setProgress(100);
        activity.findViewById(R.id.TextView_Brightness).performClick();
        assertEquals(100, pref.getInt("pref_Brightness", -1));
    }

    @Test
    public void tapCount_isStoredAndShownAsANumberOrOff() {
        pref.edit().putInt("pref_FilterRemoveCount", 2).commit();
        ConfigActivity activity = open();
        SeekBar bar = activity.findViewById(R.id.SeekBar_FilterRemoveCount);
        // The count runs from 0 to 5, and 0 stands for off.
        assertEquals(5, bar.getMax());
        // The count is passed to the format as a String, which lets 0 be shown as the word OFF
        // instead of a number.
        assertEquals(activity.getString(R.string.config_FilterRemoveCount, "2"), text(activity, R.id.TextView_FilterRemoveCountTitle));

        bar.setProgress(0);
        assertEquals(0, pref.getInt("pref_FilterRemoveCount", -1));
        assertEquals(activity.getString(R.string.config_FilterRemoveCount, "OFF"), text(activity, R.id.TextView_FilterRemoveCountTitle));

        bar.setProgress(4);
        assertEquals(4, pref.getInt("pref_FilterRemoveCount", -1));
        assertEquals(activity.getString(R.string.config_FilterRemoveCount, "4"), text(activity, R.id.TextView_FilterRemoveCountTitle));
    }

    @Test
    public void notifications_areForcedOffAndLockTheServiceOption() {
        // Both flags are stored true. After opening, the notification flag is expected to be false
        // and its box disabled, while the service box stays checked but disabled.
        pref.edit().putBoolean("pref_NotifFlg", true).putBoolean("pref_ServiceFlg", true).commit();
        ConfigActivity activity = open();
        CheckBox notif = activity.findViewById(R.id.CheckBox_Notif);
        CheckBox service = activity.findViewById(R.id.CheckBox_Service);

        assertFalse(pref.getBoolean("pref_NotifFlg", true));
        assertFalse(notif.isEnabled());
        assertTrue(service.isChecked());
        assertFalse(service.isEnabled());

        // A disabled CheckBox can still be changed in code, and that change is still expected to
        // reach the preferences.
        service.setChecked(false);
        assertFalse(pref.getBoolean("pref_ServiceFlg", true));
    }

    @Test
    public void closeButton_finishesOnTheFirstPress() {
        ConfigActivity activity = open();
        // A single click is enough to finish the activity, with no confirmation step in between.
        activity.findViewById(R.id.main_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsMadeHere_areTheOnesTheBlackScreenUses() {
        ConfigActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.SeekBar_Brightness)).setProgress(60);
        ((SeekBar) activity.findViewById(R.id.SeekBar_FilterRemoveCount)).setProgress(2);

        // Granting the overlay before building MainActivity makes it show the black overlay
        // instead of the permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Progress 60 becomes a screen brightness of 0.3, the stored value divided by 200, as 40
        // gives 0.2 in MainActivityTest.
        assertEquals(0.3f, MainActivityTest.overlayBrightness(), 1e-6f);

        View overlayText = MainActivityTest.overlay().findViewById(R.id.overlay_TextView);
        // With a count of 2 stored, the first quick tap leaves the overlay in place. The second
        // tap removes the overlay and finishes MainActivity.
        overlayText.performClick();
        assertNotNull(MainActivityTest.overlay());
        overlayText.performClick();
        assertNull(MainActivityTest.overlay());
        assertTrue(main.isFinishing());
    }
}
