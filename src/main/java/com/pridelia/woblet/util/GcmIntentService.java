package com.pridelia.woblet.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.woblet.R;
import com.pridelia.woblet.StartupMenu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService 
{
	/**
	 * The ID is fixed, so each new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "TAG";

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular messages are handled; any other message type is ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
            	String msg = extras.toString();
            	int type = 0;
            	// The payload is a JSON string under "data" that carries "alert" text and an
            	// integer "type". This overwrites the extras.toString() value above; without "data" it
            	// is empty text, which fails to parse and shows nothing.
            	msg = extras.getString("data", "");
            	
            	String alert=null;
				try 
				{
					JSONObject jMsg = new JSONObject(msg);
					// alert is read before type. A missing "alert" leaves alert null and type 0,
					// and nothing is shown.
					alert = jMsg.getString("alert");
					// A missing "type" keeps the alert already read, and type stays 0.
					type = jMsg.getInt("type");
				} catch (JSONException e) 
				{
					Log.e("JSON Parser", "Error parsing data " + e.toString());
				}
				
            	if(alert != null)
            	{
            		showNotification(alert, type);
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Post a notification showing the received alert text.
    private void showNotification(String msg, int type) 
    {
    	if(!NullSafeUtils.isEmpty(msg))
    	{
    		// Intent that will send the user back to the app when they tap on it
    		Intent notificationIntent = new Intent (this, StartupMenu.class);
    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
    		// notification.
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		// Build the notification
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    		.setSmallIcon(R.drawable.ic_launcher)
    		.setContentTitle("Woblet Notification")
    		.setContentText(msg)
    		.setContentIntent(pendingIntent);
    		Notification notification = mBuilder.build();
    		
    		// These bits are OR'd into the built notification and still take effect when it is
    		// passed to notify.
    		notification.defaults |= Notification.DEFAULT_SOUND;
    		notification.defaults |= Notification.DEFAULT_VIBRATE;
    		// The notification is removed when tapped.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;

    		notification.tickerText = "Woblet Notification\n"+msg;

    		NotificationManager notificationManager = (NotificationManager)
    	    getSystemService(NOTIFICATION_SERVICE);
    		notificationManager.notify(NOTIFICATION_ID, notification);
    	}
    }
}
