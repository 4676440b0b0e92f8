/*
 * Turns messages pushed through Google Cloud Messaging into status-bar notifications, and passes
 * registration changes on to the settings updater. The library calls onRegistered and
 * onUnregistered when the device's registration changes, and onMessage for each delivered message.
 * onMessage copies the message's extras into a Bundle and attaches them to an intent for
 * STNotificationView. It then posts the notification under an id taken from a static counter that
 * every instance in the process shares.
 */
package com.valnozo.android.streamthru;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.valnozo.android.shared.R;
import com.valnozo.android.shared.STC2DMSettingsUpdater;
import com.valnozo.android.shared.STConstants;
import com.valnozo.android.shared.STDelegate;
import com.valnozo.android.shared.STNotificationView;
import com.valnozo.android.shared.STUtils;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * Next notification id; being static, it keeps counting across service instances and restarts
	 * at 1 only with the process.
	 */
	private static int NOTIFICATION_ID = 1;
	private STDelegate myDelegate;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	/**
	 * Hands the new registration id, together with the account read from the STDelegate instance,
	 * to an updater that is started and not waited on.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		STUtils.debug(TAG, "Device registered: registrationId = " + registrationId);
		myDelegate = STDelegate.getInstance(context);
		STC2DMSettingsUpdater updaterThread = new STC2DMSettingsUpdater(
				getApplicationContext(), 
				myDelegate.getC2dmAccount(),
				registrationId);
		updaterThread.start();
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		STUtils.debug(TAG, "Device unregistered");
		// An update is sent only when the library records this device as registered on the server,
		// and it carries null for both the account and the registration id.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			STC2DMSettingsUpdater updaterThread = new STC2DMSettingsUpdater(
					getApplicationContext(), 
					null,
					null);
			updaterThread.start();
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("payload");
		String messagetype = intent.getStringExtra("messagetype");
		String promojo = intent.getStringExtra("promojo");
		String cqId = intent.getStringExtra("cqId");
		String cqType = intent.getStringExtra("cqType");
		
		// A null or empty payload posts nothing, and the message's other extras are then ignored.
		if (message != null && !message.equals("")) {
			STUtils.debug(TAG, "Received message with payload: " + message);
			NotificationManager mNotificationManager;
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// set icon
			int icon = R.drawable.launcher;
			// time
			long when = System.currentTimeMillis();
			// title
			CharSequence contentTitle = getString(R.string.phrase_StreamThru_Notification);
			Notification notification = new Notification(icon, contentTitle, when);
			// Default sound and lights are added, and FLAG_AUTO_CANCEL removes the notification
			// once the user taps it.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// message
			CharSequence contentText = message;
			Bundle messageParams = new Bundle();
			messageParams.putInt("passedMessage", STConstants.PASS_MESSAGE);
			messageParams.putString("passedNotificationType", messagetype);
			messageParams.putString("passedNotification", message);
			messageParams.putString("promojo", promojo);

			// a missing or malformed id is passed on as -1
			try {
				// For example, a cqId of "42" is stored as 42, while a cqId of null or "abc" makes
				// parseLong throw.
				messageParams.putLong("passedCqID", Long.parseLong(cqId));
			} catch (Exception e) {
				messageParams.putLong("passedCqID", -1);
			}
			
			messageParams.putString("passedCqType", cqType);
		
			Intent notificationIntent = new Intent(this, STNotificationView.class);
			notificationIntent.putExtras(messageParams);
			// The notification's id as request code gives each notification its own PendingIntent
			// with its own message's fields.
			PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			// Advancing the counter after notify gives the next message a new id and request code:
			// the first message posts as 1 and the second as 2, so neither replaces the other.
			NOTIFICATION_ID += 1;
			messageParams.clear();
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		STUtils.debug(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		STUtils.debug(TAG, "Received error: " + errorId);
	}
	
	/**
	 * Logs the error and returns the base class's decision unchanged.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		STUtils.debug(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
}
