// Stand-in for the GCM client library's GCMRegistrar, together with a plain local push service:
// it makes and keeps the registration id and hands the reply to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	/**
	 * The id stays the same until unregister.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = prefs(context).getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs(context).edit().putString("regId", regId).commit();
		}
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = prefs(context).getString("regId", "");
		prefs(context).edit().remove("regId").commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
	}

	/**
	 * True once the app has marked that its own server knows the registration.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	/**
	 * The push service's replies and messages go to the service named after the app's package.
	 */
	static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
