/*
 * Runs a single screen that shows the battery temperature in Fahrenheit and switches a cooling
 * mode on and off. A battery broadcast receiver keeps batteryIntent and degrees current and picks
 * a thermometer image. The toggle's listener either dims the screen, sets manual brightness to 1,
 * turns airplane mode on and starts a repeating notification, or undoes those steps. The cooling
 * state lives in isDim. save() writes it as lines to a private file after each toggle, and
 * onCreate reads it back through load(), so a relaunch restores the button and the brightness to
 * restore. The listener, keepNotifying and the receiver share the settings, the notification and
 * the static timer.
 */
package com.ixvetra.cool.my.droid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns all cooling state. It registers the battery receiver in onCreate and keeps it
 * registered while cooling is on.
 */
public class MainActivity extends Activity
{
    
    /**
     * Holds the name of the brightness setting. It is assigned only when no saved cooling state is
     * found.
     */
    String brightness;
    NotificationManager mNotificationManager;
    /**
     * Replaced each time cooling starts. The timer task changes and reposts this same object.
     */
    Notification notification;
    /**
     * The latest battery broadcast, stored by the receiver. keepNotifying and its timer task read
     * the temperature from it.
     */
    Intent batteryIntent;
    /**
     * The last temperature in whole degrees Fahrenheit. The receiver, keepNotifying and the timer
     * task all write it.
     */
    int degrees;
    int savedBrightness;
    /**
     * isDim is true while cooling is on. auto records that automatic brightness was on before
     * cooling, so stopping switches the mode back instead of restoring savedBrightness.
     */
    boolean isDim, auto;
    /**
     * Lines of the settings file as load() read them. It stays empty when the file is missing or
     * cannot be read.
     */
    ArrayList<String> file;
    String filename = "settings";
    /**
     * The text that save() writes. The click listener rebuilds it on each toggle, so it is empty
     * after cooling stops.
     */
    String data = "";
    ImageView temp;
    // Static, so that the activity that a rotation or a relaunch creates cancels the same timer.
    static Timer timer = new Timer();

    private TextView contentTxt;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Toast.makeText(this, "Cracked by DroidWRZ.com", Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        file = new ArrayList<String>();
        // On first run the file does not exist, so openFileInput throws, file stays empty and the
        // else branch below runs.
        load();
        // The saved file reads "active\n128\n" for manual brightness 128, or "active\nauto\n".
        // Stopping cooling leaves it empty, so this test fails.
        if(file.contains("active"))
        {
             
             ToggleButton button = (ToggleButton) findViewById(R.id.button);
             // Puts the toggle in its checked state to match the restored cooling state. toggle()
             // does not run the click listener.
             button.toggle();
             if(file.contains("auto"))
             {
            	 isDim = true;
            	 auto = true;
             }
             else
             {
            	 isDim = true;
            	 // Line 0 is "active", line 1 holds the saved brightness
            	 savedBrightness = Integer.parseInt(file.get(1));   
             }

        }
        else
        {
	        //Treat the device as already cooling if brightness is at its minimum and airplane mode is on
	        try
	        {
	            // getInt without a default throws SettingNotFoundException for a missing setting.
	            // The exception is printed and isDim keeps its default false.
	            if(Settings.System.getInt(getContentResolver(), 
	                      Settings.System.SCREEN_BRIGHTNESS) == 1 && 
	               Settings.Global.getInt(getContentResolver(), 
	                      Settings.Global.AIRPLANE_MODE_ON) == 1)
	            {
	                isDim=true;
	                // No brightness from before was saved, so switching off keeps the one found.
	                savedBrightness = 1;
	            }
	            else 
	                isDim = false;
	        } catch (SettingNotFoundException e1) {
	            e1.printStackTrace();
	        }
	        try 
	        {
	        	// If the mode setting is missing, auto stays false, and stopping cooling then
	        	// restores savedBrightness instead.
	        	auto = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
	        brightness = Settings.System.SCREEN_BRIGHTNESS;
        }
         
        /** Overall battery information update TextView */
        contentTxt = (TextView) findViewById(R.id.tempView);
                  
        // The receiver writes into contentTxt and temp, so both are looked up before it is
        // registered. The battery broadcast is sticky, so a current reading arrives without
        // waiting for a change.
        temp = (ImageView) findViewById(R.id.temp);
        /** Setting BroadcastReceiver for Intent.ACTION_BATTERY_CHANGED */
        this.registerReceiver(this.mBatInfoReceiver, 
        		new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
         
        
        //Deal with the Notifications to show users temp
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       
        // Set up last, after mNotificationManager exists, because a click posts a notification
        // through it.
        setButtonClickListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.activity_main, menu);
    	// Returning true shows the inflated menu.
    	return true;
    }

    @Override
    protected void onDestroy()
    {
        // While cooling, the notification's timer reads the battery through this receiver.
        if(!isDim)
            unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }
    /**
     * Replaces the private settings file with the contents of data, since MODE_PRIVATE overwrites
     * rather than appends. Any error is swallowed, and the state is then simply not kept.
     */
    private void save() {
        try {
            FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
        }
    }
    /**
     * Adds each line to file and returns all lines joined with no separator. On any error it
     * returns an empty string, though lines read before the error stay in file.
     */
    private String load() {
        String out="";
        try {
            FileInputStream fis = openFileInput(filename);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            String line=null;
            while((line=r.readLine())!=null) {
                out+=line;
                file.add(line);
            }
            r.close();
            fis.close();
        } catch (Exception e) {
        	out="";
        }
        return out;
    }
     
    /**
     * Posts the starting notification from batteryIntent, then starts the repeating timer that
     * refreshes it. batteryIntent must already have been set by the receiver.
     */
    private void keepNotifying()
    {

        int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so multiplying by 0.18 and adding 32
        // gives Fahrenheit. For example, 312 gives 56.16 + 32 = 88.16, which rounds to 88.
        double fahrenheitDouble = temperature * 0.18 + 32.0;
        degrees = (int) Math.round(fahrenheitDouble);
        
        Context context = getApplicationContext();
        CharSequence contentTitle = "Starting Temperature";
        CharSequence contentText = String.valueOf(degrees) + "\u00B0F";

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

        long when = System.currentTimeMillis();
        notification = new Notification(R.drawable.ic_launcher, "Cool My Droid", when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // Id 1 is shared with the click listener's notification and the timer task. Each post
        // replaces the previous one, and cancelAll removes it.
        mNotificationManager.notify(1, notification);
    	// First run after 1 ms, then every 2*60*1000 = 120000 ms, on the Timer's own thread. It
    	// posts the current reading again under the same id.
    	timer.schedule(new TimerTask(){
       @Override
       public void run()
           {
        		Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
            int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
            double fahrenheitDouble = temperature * 0.18 + 32.0;
            degrees = (int) Math.round(fahrenheitDouble);
           // This runs on the Timer thread and reads batteryIntent and writes degrees, while the
           // receiver updates both on the main thread. This title shows the number without the °F
           // unit.
           notification.setLatestEventInfo(getApplicationContext(), "Current Temperature", String.valueOf(degrees), contentIntent);
           mNotificationManager.notify(1, notification);
        	   
           }
       }, 1, 2*60*1000);
    }
    
    /**
     * Sets up the click handler of the cooling toggle button
     * */

    private void setButtonClickListener()
    {
            // The same toggle button restored in onCreate. Each click flips the cooling state held
            // in isDim.
            Button coolingButton = (Button) findViewById(R.id.button);
            coolingButton.setOnClickListener(new View.OnClickListener()
            {
            	// The window attributes are captured once, when the listener is created, and every
            	// click reuses them.
            	WindowManager.LayoutParams lp = getWindow().getAttributes();
                    @Override
					public void onClick(View v)
                    {
                    	// Starting from an empty string means a stop click saves an empty file,
                    	// which reads back as not cooling.
                    	data="";
                        boolean isAirplaneMode;
                        
                        // Airplane mode is read at click time, with default 0. Cooling switches it
                        // on only when it was off, and stopping switches it off only when it is
                        // on.
                        if(Settings.Global.getInt(getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON, 0) == 1)
                            isAirplaneMode = true;
                        else 
                            isAirplaneMode = false;

                        if(!isDim)
                        {
                            Toast.makeText(getApplicationContext(),"Device Cooling", Toast.LENGTH_SHORT).show();
                            data = data + "active\n";
                            //Change the brightness
                            lp.screenBrightness=0.01f;
                            // 0.01f dims only this window. The brightness setting written below
                            // affects the whole system.
                            getWindow().setAttributes(lp);
                            
                            if(auto)
                            {
                            	data = data + "auto\n";
                                // Manual mode is needed for the brightness value written below to
                                // take effect. Stopping reverts the mode to automatic.
                                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                            }
                            else
                            {
                            	try 
                            	{
                            		// Read before brightness is set to 1, so the original value
                            		// can be restored later.
                            		savedBrightness = Settings.System.getInt(getContentResolver(), 
                            				 					   Settings.System.SCREEN_BRIGHTNESS);
                            		data = data + savedBrightness + "\n";
                            	} 
                            	catch (SettingNotFoundException e) 
                            	{
                            		e.printStackTrace();
                            	}
                            }
                            // Sets system brightness to 1. onCreate checks for this value,
                            // together with airplane mode, to detect cooling.
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                            if(!isAirplaneMode)
                            {
                                // A global setting, and the radios follow the broadcast of its
                                // change. Both need rights that the system grants; without them
                                // the radios stay on and cooling goes on.
                                try
                                {
                                    Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
                                    sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
                                }
                                catch (SecurityException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                          //Send notification to user Mentioning Cool My Droid is running
                            Context context = getApplicationContext();
                            CharSequence contentTitle = "Starting Temperature";
                            // Uses degrees from the last battery broadcast. keepNotifying posts
                            // again under the same id right after.
                            CharSequence contentText = String.valueOf(degrees) + "\u00B0F";

                            Intent notificationIntent = new Intent();
                            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);

                            long when = System.currentTimeMillis();
                            notification = new Notification(R.drawable.ic_launcher, "Cool My Droid", when);
                            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                            
                            mNotificationManager.notify(1, notification);
                            keepNotifying();
                            //Finish activities as soon as the user leaves them (a global setting,
                            //which needs WRITE_SECURE_SETTINGS)
                            try
                            {
                                Settings.Global.putInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            
                            Toast.makeText(getApplicationContext(),"Device No Longer Cooling", Toast.LENGTH_SHORT).show();
                            // Removes the window override so the screen follows the system
                            // brightness again.
                            lp.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                            getWindow().setAttributes(lp);
                            if(auto)
                            {
                            	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            }
                            else
                            {
                            	// If cooling was detected at launch rather than started by this
                            	// listener, savedBrightness holds the 1 that was found then.
                            	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
                            }
                            if(isAirplaneMode)
                            {
                                try
                                {
                                    Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                                    sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
                                }
                                catch (SecurityException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // A cancelled Timer cannot schedule tasks again, so a new one takes
                            // its place for the next start of cooling.
                            timer.cancel();
                            timer = new Timer();
                            // Removes the temperature notification posted under id 1.
                            mNotificationManager.cancelAll();
                            try
                            {
                                Settings.Global.putInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Flipped after the branch so that each branch saw the old state. save
                        // then writes the data built for the new state.
                        isDim = !isDim;
                        save();
                    }
            });
    }

    /**
     * Broadcast receiver to get overall battery information  
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Kept for keepNotifying and the timer task, which read the latest battery values from
            // it.
            batteryIntent = intent;
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            
            double fahrenheitDouble = temperature * 0.18 + 32.0;
            degrees = (int) Math.round(fahrenheitDouble);
            contentTxt.setText("Current Temp: " + String.valueOf(degrees) + "\u00B0F");
            
            
            // Example: a reading of 410 gives 73.8 + 32 = 105.8, which rounds to 106. That is not
            // below 105, so the warning text is shown.
            if(degrees < 105)
                contentTxt.setText("Current Temp: " + String.valueOf(degrees) + "\u00B0F" + "\n" + "Your Device is Operating at a Safe Temperature.");
            else
                contentTxt.setText("Current Temp: " + String.valueOf(degrees) + "\u00B0F" + "\n" + "Your Device May be in Danger of Overheating!");
            
            // Each bound picks the image for one band. For 88, the tests below 81, 83 and 86 fail,
            // the test below 89 passes, and temp87 is shown. Readings of 119 and above show
            // temp120.
            if(degrees < 81)
            		temp.setImageResource(R.drawable.temp80);
            else if(degrees < 83)
            		temp.setImageResource(R.drawable.temp82);
            else if(degrees < 86)
            		temp.setImageResource(R.drawable.temp85);
            else if(degrees < 89)
        		temp.setImageResource(R.drawable.temp87);
            else if(degrees < 91)
        		temp.setImageResource(R.drawable.temp90);
            else if(degrees < 93)
        		temp.setImageResource(R.drawable.temp92);
            else if(degrees < 96)
        		temp.setImageResource(R.drawable.temp95);
            else if(degrees < 99)
        		temp.setImageResource(R.drawable.temp97);
            else if(degrees < 101)
        		temp.setImageResource(R.drawable.temp100);
            else if(degrees < 103)
        		temp.setImageResource(R.drawable.temp102);
            else if(degrees < 106)
        		temp.setImageResource(R.drawable.temp105);
            else if(degrees < 109)
        		temp.setImageResource(R.drawable.temp107);
            else if(degrees < 111)
        		temp.setImageResource(R.drawable.temp110);
            else if(degrees < 113)
        		temp.setImageResource(R.drawable.temp112);
            else if(degrees < 116)
        		temp.setImageResource(R.drawable.temp115);
            else if(degrees < 119)
        		temp.setImageResource(R.drawable.temp117);
            else
        		temp.setImageResource(R.drawable.temp120);
            
        }
 
    };

}
