/*
 * Sends usage log text to a server, tagged with a hashed device identifier. submitLevel and the
 * async methods build the text on the caller's thread and post it from a new thread through
 * submitString, which does nothing unless logging is true. A failed post is saved under a numbered
 * preference key. The count under "aid" tells the next successful post how many saved entries to
 * resend first, and is then reset to -1.
 */
package net.renvilio.penandpaper.logging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

/**
 * Uploads log text over HTTPS. A string that fails to upload is kept in the "loggingData"
 * preferences and sent again ahead of the next upload.
 */
public class Store {

	// The system property penandpaper.log.url points the upload elsewhere, at a local collector.
	private static final String SERVER_URL = "https://collector.example/log.php";
	static final String LOGGING_SETTING_NAME = "loggingData";
	static final String UNIQUE_ID = "ID";
    /**
     * Preference key holding the number of saved failed posts. A value of -1, or no value, means
     * there are none.
     */
    private static final String ACTION_ID = "aid";

    static final String VERSION = "2";


	/**
	 * Master switch read by submitString. While it is false, every post is dropped, not saved.
	 */
	public static boolean logging = false;
    static String staticUniqueID = null;

    /**
     * Returns the cached id, else the stored one. Otherwise it builds one: the MD5 of ANDROID_ID
     * (or "null_" plus a random number when that is null) as 32 hex digits, which it then caches
     * and stores.
     */
    static String getUniqueID(Context activity){
        if(staticUniqueID != null)
            return staticUniqueID;

        SharedPreferences settings = activity.getSharedPreferences(LOGGING_SETTING_NAME, Context.MODE_PRIVATE);
        if(settings.contains(UNIQUE_ID)){
            staticUniqueID = settings.getString(UNIQUE_ID, null);
            if(staticUniqueID != null)
                return staticUniqueID;
        }



        String uniqueID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(uniqueID == null){
            uniqueID = "null_";
            Random randi = new Random();
            uniqueID +=  Math.abs(randi.nextLong());
        }


        // Returned only when MD5 is unavailable. It is neither cached nor stored, so a later call
        // tries again.
        String id = "noSuchAlgorithm";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();
            md5.update(uniqueID.getBytes());
            byte[] result = md5.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<result.length; i++) {
                // OR-ing in 0x100 forces three hex digits, so substring(1) keeps a zero-padded
                // pair: byte 0x0A gives "10a", then "0a".
                hexString.append(Integer.toHexString(0x100 | (0xFF & result[i])).substring(1));
            }

            id = hexString.toString();
            staticUniqueID = id;

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(UNIQUE_ID, id);
            editor.commit();

        } catch (NoSuchAlgorithmException e) {

        }

        return id;
    }

    /**
     * The join happens before the thread starts, so the caller may clear the list as soon as this
     * returns.
     */
    public static void submitLevel(final Activity activity, ArrayList<String> list){
        StringBuilder builder = new StringBuilder();
        for(int i=0; i< list.size(); i++){
            builder.append(list.get(i));
        }

        final String submitString = builder.toString();

        new Thread() {
            @Override
            public void run() {
                Store.submitString(activity, submitString);
            }
        }.start();

    }
	
	/**
	 * Builds the header line: "AS|" and the version, then locale, model, device, product,
	 * manufacturer, SDK level, time zone id and current time, joined by '|' and ending in a
	 * newline.
	 */
	static StringBuilder constructStaticString(Activity activity){
		StringBuilder builder = new StringBuilder();
		
		
		builder.append(LevelLog.APP_START);
		builder.append(VERSION);
		builder.append('|');
		builder.append(activity.getResources().getConfiguration().locale.toString());
		builder.append('|');
		builder.append(android.os.Build.MODEL);
		builder.append('|');
		builder.append(android.os.Build.DEVICE);
		builder.append('|');
		builder.append(android.os.Build.PRODUCT);
		builder.append('|');
		builder.append(android.os.Build.MANUFACTURER);
		builder.append('|');
		builder.append(android.os.Build.VERSION.SDK);
		builder.append('|');
		builder.append(TimeZone.getDefault().getID());
		
		builder.append('|');
		builder.append(System.currentTimeMillis()+"\n");
		
		return builder;
		
	}
	
	public void submitStringAsync(final Context activity, final String string){
        new Thread() {
            @Override
            public void run() {
                Store.submitString(activity, string);
            }
        }.start();
    }

	
	public static void submitInitalStringAsync(final Activity activity, final String string){
		
		StringBuilder builder = new StringBuilder();
		builder.append(constructStaticString(activity));
		builder.append(string);
		
		final String submitString = builder.toString();
		
		new Thread() {
		    @Override
			public void run() {
		    	Store.submitString(activity, submitString);
		    }
		}.start();
	
		
	}
	
    /**
     * Synchronized so that only one post runs at a time and two threads never update the
     * saved-entry count together.
     */
    public static synchronized void submitString(Context activity, String string){

    	if(logging == false)
    		return;

        String serverUrl = System.getProperty("penandpaper.log.url", SERVER_URL);
        Log.d("Logger", "submitString " + serverUrl);
        SharedPreferences settings = activity.getSharedPreferences(LOGGING_SETTING_NAME, Context.MODE_PRIVATE);

        try{
            URL logURL = new URL(serverUrl);

            URLConnection conn = logURL.openConnection();
            conn.setDoOutput(true);

            conn.setUseCaches(false);

            conn.setConnectTimeout(5000);
            conn.connect();

            PrintWriter output =
                    new PrintWriter(new OutputStreamWriter(
                            conn.getOutputStream()));

            // The body is this id line, then any saved entries in key order, then the new string.
            output.print("log=#"+getUniqueID(activity)+ "#\n");

            // resend entries that failed to submit earlier
            int actionId = settings.getInt(ACTION_ID, -1);
            if(actionId != -1){
                for(int i=0; i< actionId ; i++){
                    // A missing key sends the text "null".
                    String s = settings.getString(i+"", "null");
                    output.print(s);
                }
            }

            output.print(string);
            output.close();
            // The reply is read to its end before the saved count is reset, so a post that fails
            // here leaves the backlog in place.
            InputStream in = conn.getInputStream();
            try {
                int c = 0;
                while (c >= 0) {
                    c = in.read();
                }
            } finally {
                in.close();
            }

            // The saved strings stay under their keys but are ignored once the count is -1.
            if(actionId != -1){
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(ACTION_ID, -1);
                editor.commit();
            }

        }catch(Throwable e){
            // Any failure saves only the new string, at the next free key. Example: with the count
            // at -1, a failure puts the string under key "0" and sets the count to 1. A second
            // failure uses key "1" and sets it to 2. The next success sends "0" and "1" first.
            Log.e("Logger", "XXX "+ e.getClass().getName());
            SharedPreferences.Editor editor = settings.edit();

            int actionId = settings.getInt(ACTION_ID, -1);
            if(actionId == -1)
                actionId = 0;
            editor.putString(actionId+"",  string);

            actionId++;

            editor.putInt(ACTION_ID, actionId);
            editor.commit();
        }


    }


}
