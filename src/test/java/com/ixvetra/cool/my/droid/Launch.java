/*
 * Launches MainActivity once under Robolectric on a faked phone state. It then prints the readout
 * text, the resource name of the temperature image, and whether the cooling toggle is on. The
 * settings and the battery broadcast are put in place before the activity is built, so that its
 * setup sees them.
 */
package com.ixvetra.cool.my.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the phone. It sets what a phone has (a manual screen
 * brightness and a sticky battery reading from -Dtemperature, in tenths of °C), launches the
 * real MainActivity and prints what its screen shows.
 * Run with: mvn -q test -Dtest=Launch -Dtemperature=400
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Application phone = RuntimeEnvironment.getApplication();
        Settings.System.putInt(phone.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(phone.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The broadcast is sticky, so a receiver registered later during setup still gets this
        // reading. Without -Dtemperature the reading is 350, that is 35.0 °C.
        phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.getInteger("temperature", 350)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ImageView image = activity.findViewById(R.id.temp);
        // The shadow records which drawable resource the image was loaded from, and that id is
        // turned into its entry name two lines below.
        int imageId = shadowOf(image.getDrawable()).getCreatedFromResId();
        System.out.println(((TextView) activity.findViewById(R.id.tempView)).getText());
        System.out.println("Image: " + activity.getResources().getResourceEntryName(imageId));
        System.out.println("Cooling toggle: "
                + (((ToggleButton) activity.findViewById(R.id.button)).isChecked() ? "on" : "off"));
    }
}
