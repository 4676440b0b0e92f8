package com.valnozo.android.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Fires once a day and starts an STDailyHeadlineGetter.
 */
public class STAlarmReceiver extends BroadcastReceiver {
	private final String TAG = STAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		STUtils.debug(TAG, "Triggering the daily alarm");

		STDailyHeadlineGetter stDailyHeadlineGetter = new STDailyHeadlineGetter(context);
		stDailyHeadlineGetter.start();

	}

	public static void set(Context context, int hourOfDay, int minute) {
		// Here we schedule the alarm to the given hour and minutes

		Intent intent = new Intent(context, STAlarmReceiver.class);
		// set and cancel must build the same intent with request code 600, or cancel will not
		// match this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, STConstants.ALARM_REQUEST, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);// Need to use the same
		// request code as cancel

		// Next we get the selected time and set the alarm to that time
		Calendar cal = Calendar.getInstance();
		// If this time has already passed today, the first trigger is moved to the same time
		// tomorrow.
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		// and finally set the repeating daily alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	};

	public static void cancel(Context context) {
		Intent intent = new Intent(context, STAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, STConstants.ALARM_REQUEST, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
