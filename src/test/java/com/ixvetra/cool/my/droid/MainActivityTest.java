/*
 * Drives MainActivity under Robolectric through faked settings, sticky battery broadcasts and
 * toggle presses. It checks what the activity shows and changes: the readout and image, toasts,
 * window and system brightness, airplane mode and its broadcast, the notification with id 1, and
 * the private settings file. Each test sets the phone state, through launch or by hand, before
 * building the activity. The static MainActivity.timer is shared by every activity: holdTimer
 * blocks it so the starting notification can be checked, and waitForRefresh polls for the
 * refreshed one.
 */
package com.ixvetra.cool.my.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();

    /**
     * Idling the main looper delivers the sticky change to receivers already registered before the
     * next assertion runs.
     */
    private void battery(int tenthsOfCelsius) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfCelsius));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone in manual brightness mode at 128, with a reading of 40.0 °C (104 °F). */
    private MainActivity launch(boolean automatic) {
        // The flag picks the brightness mode. Brightness 128 is the value expected back after
        // cooling stops. Battery 400 is 40.0 °C, which is 40 × 9 / 5 + 32 = 104 °F.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, automatic
                ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 0);
        battery(400);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void press(MainActivity activity) {
        activity.findViewById(R.id.button).performClick();
    }

    /**
     * Joins the readout text and the image's resource entry name with |, so one assertion covers
     * both.
     */
    private String screen(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.temp);
        return ((TextView) activity.findViewById(R.id.tempView)).getText() + "|"
                + app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Without a default, getInt throws SettingNotFoundException for a name never set, so the test
     * fails instead of reading 0.
     */
    private int setting(String name) throws Exception {
        return Settings.System.getInt(settings, name);
    }

    private int global(String name) throws Exception {
        return Settings.Global.getInt(settings, name);
    }

    /** The last broadcast that the app sent, with its airplane mode state. */
    private String lastBroadcast() {
        // Takes the newest broadcast the application sent; with none sent, get(-1) throws. A
        // missing state extra reads as false.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        return last.getAction() + " " + last.getBooleanExtra("state", false);
    }

    /**
     * Tests expect this file to hold active and then the saved brightness or auto while cooling,
     * and to be empty after a stop. The read throws if the file is absent.
     */
    private String savedFile() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "settings").toPath()));
    }

    /**
     * This is null when no notification with id 1 is posted.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    /** Holds the Timer's thread, so that the notification's refresh waits for countDown. */
    private static CountDownLatch holdTimer() {
        // A java.util.Timer runs its tasks one at a time on one thread. So this task, due at once,
        // keeps every later task waiting until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        MainActivity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            }
        }, 0);
        return hold;
    }

    private static String titleAndText(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void showsEachBatteryReading() {
        MainActivity activity = launch(false);
        // 400 tenths gives 104 °F, under 105, so the safe message and temp105. 500 tenths gives
        // 122 °F, the warning and temp120.
        assertEquals("Current Temp: 104°F\nYour Device is Operating at a Safe Temperature.|temp105",
                screen(activity));

        battery(500);
        assertEquals("Current Temp: 122°F\nYour Device May be in Danger of Overheating!|temp120",
                screen(activity));
    }

    @Test
    public void warnsFrom105AndChangesImageAbove105() {
        MainActivity activity = launch(false);
        // 405 tenths is 104.9 °F, shown as 105: the warning starts there while the image stays
        // temp105. 410 tenths is 105.8 °F, shown as 106, and the image becomes temp107.
        battery(405);
        assertEquals("Current Temp: 105°F\nYour Device May be in Danger of Overheating!|temp105",
                screen(activity));
        battery(410);
        assertEquals("Current Temp: 106°F\nYour Device May be in Danger of Overheating!|temp107",
                screen(activity));
    }

    @Test
    public void pressStartsCooling() throws Exception {
        MainActivity activity = launch(false);
        CountDownLatch hold = holdTimer();
        press(activity);

        assertEquals("Device Cooling", ShadowToast.getTextOfLatestToast());
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, global(Settings.Global.AIRPLANE_MODE_ON));
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED + " true", lastBroadcast());
        // This is checked while the Timer is held, before any refresh can replace the starting
        // reading.
        assertEquals("Starting Temperature: 104°F", titleAndText(posted()));
        hold.countDown();
        assertEquals(1, global(Settings.Global.ALWAYS_FINISH_ACTIVITIES));
        // The file saves the brightness 128 from before cooling, which a later stop restores.
        assertEquals("active\n128\n", savedFile());
    }

    @Test
    public void secondPressStopsCoolingAndRestoresBrightness() throws Exception {
        MainActivity activity = launch(false);
        press(activity);
        press(activity);

        assertEquals("Device No Longer Cooling", ShadowToast.getTextOfLatestToast());
        // -1 hands window brightness back to the system setting.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(128, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, global(Settings.Global.AIRPLANE_MODE_ON));
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED + " false", lastBroadcast());
        assertEquals(null, posted());
        assertEquals(0, global(Settings.Global.ALWAYS_FINISH_ACTIVITIES));
        assertEquals("", savedFile());
    }

    @Test
    public void automaticBrightnessIsSwitchedToManualAndBack() throws Exception {
        MainActivity activity = launch(true);
        press(activity);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // When the mode was automatic, auto is saved instead of a number, and the second press
        // puts the automatic mode back.
        assertEquals("active\nauto\n", savedFile());

        press(activity);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void relaunchRestoresCoolingFromTheSettingsFile() throws Exception {
        // The file is written before launch, so setup finds cooling active with a saved brightness
        // of 77. Stopping then restores 77, not the 128 that launch sets.
        try (FileOutputStream out = app.openFileOutput("settings", Context.MODE_PRIVATE)) {
            out.write("active\n77\n".getBytes());
        }
        MainActivity activity = launch(false);
        assertTrue(((ToggleButton) activity.findViewById(R.id.button)).isChecked());

        press(activity);
        assertEquals("Device No Longer Cooling", ShadowToast.getTextOfLatestToast());
        assertEquals(77, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutTheFileMinimumBrightnessAndAirplaneModeCountAsCooling() throws Exception {
        // There is no settings file here, and brightness is 1 with airplane mode on. The toggle
        // still shows off, yet the first press takes the stopping path and turns airplane mode
        // off.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 1);
        Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 1);
        battery(400);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((ToggleButton) activity.findViewById(R.id.button)).isChecked());

        press(activity);
        assertEquals("Device No Longer Cooling", ShadowToast.getTextOfLatestToast());
        assertEquals(0, global(Settings.Global.AIRPLANE_MODE_ON));
    }

    @Test
    public void optionsMenuHoldsSettings() {
        MainActivity activity = launch(false);
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
    }

    @Test
    public void coolingKeepsTheNotificationOnTheCurrentReading() throws Exception {
        MainActivity activity = launch(false);
        CountDownLatch hold = holdTimer();
        press(activity);
        battery(500);
        // Dismissed, so that only a new post shows the refresh.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        hold.countDown();
        // The refresh reposts using the current reading, 500 tenths as 122.
        assertEquals("Current Temperature: 122", waitForRefresh());

        // Stopping removes the notification. Starting again needs no hold, and its refresh shows
        // the same reading.
        press(activity);
        assertEquals(null, posted());
        press(activity);
        assertEquals("Current Temperature: 122", waitForRefresh());
    }

    @Test
    public void stoppingAfterARelaunchStopsTheNotification() throws Exception {
        // The hold keeps the first activity's refresh from running until a second activity, built
        // on the same settings, has stopped cooling. A null result means no refresh was posted
        // after that stop.
        CountDownLatch hold = holdTimer();
        press(launch(false));
        press(Robolectric.buildActivity(MainActivity.class).setup().get());
        hold.countDown();
        assertEquals(null, waitForRefresh());
    }

    private String waitForRefresh() throws InterruptedException {
        // Polls every 10 ms for up to 5 s, because the refresh runs on the Timer's thread. It
        // returns the first text starting with Current, or else the last one seen, or null.
        long deadline = System.currentTimeMillis() + 5000;
        String shown = null;
        while (System.currentTimeMillis() < deadline) {
            Notification notification = posted();
            shown = notification == null ? null : titleAndText(notification);
            if (shown != null && shown.startsWith("Current")) {
                break;
            }
            Thread.sleep(10);
        }
        return shown;
    }
}
