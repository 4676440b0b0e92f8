// Stand-in for the GCM client library's GCMBaseIntentService: turns the push service's intents
// (registration replies and pushed messages) into the callbacks below.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Unlike the GCM library, which checks the message_type extra and sends a deleted-messages
		// notice to onDeletedMessages, this stub passes every received intent to onMessage.
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else if (error != null && !onRecoverableError(context, error)) {
				onError(context, error);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Every error goes to onError.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		// The library's default returns true instead.
		return false;
	}
}
