/*
 * Receives push messages and registration events from GCM and forwards registration changes to
 * ServerUtilities with the app name and category strings. The "price" extra of a message is parsed
 * into a description and a URL. These are posted as a notification that opens About with the URL.
 * Before Honeycomb the old Notification constructor is used, and from Honeycomb on
 * Notification.Builder.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	// Passes the new registration ID along with the name and category string resources.
    	ServerUtilities.register(context, getResources().getString(R.string.name), 
    			getResources().getString(R.string.category), registrationId);
       
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    	ServerUtilities.unregister(context, getResources().getString(R.string.name),
    			getResources().getString(R.string.category), registrationId);
        
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	 
        // The payload arrives in the "price" extra, not in a "message" extra.
        String message = intent.getExtras().getString("price");
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {


        if (message != null && !message.trim().isEmpty()) {
	        // Message text and URL are separated by _ENDMESSAGE_, anything after _VERSION_ is ignored
	        String parts[] = message.split("_VERSION_")[0].split("_ENDMESSAGE_");
	        
	        
	        
	        // Example: "Hi+all_ENDMESSAGE_U_VERSION_7" is first cut to "Hi+all_ENDMESSAGE_U" and
	        // then split into "Hi+all" and "U". Turning '+' into spaces makes the description "Hi
	        // all".
	        final String message_description = parts[0].replace('+', ' ');
	        final String url = parts[1];
	        NotificationManager notificationManager = 
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        Intent notificationIntent = new Intent(context, About.class);
	        // About reads this extra as its starting page and accepts it only when it is an http
	        // or https address.
	        notificationIntent.putExtra("message", url);
	        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
	        // replaced by the newest URL.
	        final PendingIntent pendingNotificationIntent = PendingIntent.getActivity( context,0,
	        		notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	        Notification notification;
	        // Both branches auto-cancel the notification when it is tapped and use the app name as
	        // the title. Only the pre-Honeycomb branch sets the description as content text; the
	        // builder shows it as the ticker instead.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        notification = new Notification(R.drawable.launcher, context.getResources().getString(R.string.name),
		                System.currentTimeMillis());
		        	                 
	        	notification.setLatestEventInfo(context,
		        		context.getResources().getString(R.string.name), message_description, pendingNotificationIntent);
	        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
	        } else {
	        	Notification.Builder builder = new Notification.Builder(context);
	        	builder.setContentIntent(pendingNotificationIntent)
		          .setSmallIcon(R.drawable.launcher)
		          .setTicker(message_description)
		          .setWhen(System.currentTimeMillis())
		          .setAutoCancel(true)
		          .setContentTitle(context.getResources().getString(R.string.name));
	        	 notification = builder.build();
	        }
	
	        // Show the notification
	        notificationManager.notify(0, notification);
        }
    }
}
