/*
 * A random UUID is appended to the broadcast action, so each helper's alarm reaches only its own
 * receiver. The constructor registers that receiver right away. schedule sets a single exact
 * wakeup alarm, and when it fires the receiver calls the task, which must call schedule again for
 * the series to continue. unregisterReceiver cancels any pending alarm and then unregisters.
 */
package com.telnonex.dashboard.lib.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

/**
 * Wakes a TimedIntervalTask at set times with the AlarmManager, so a series goes on while the
 * phone sleeps. Each helper has its own broadcast action.
 */
public class TimedIntervalHelper {
	private static final String TAG = "TimedIntervalHelper";
	private static final String ACTION = "com.telnonex.dashboard.TIMED_INTERVAL.";

	/**
	 * All helpers use request code 0, so without a distinct action they would share one
	 * PendingIntent and cancel or overwrite each other's alarms.
	 */
	private final UUID mId = UUID.randomUUID();
	private final Context mContext;
	private final TimedIntervalTask mTask;
	private final PendingIntent mPendingIntent;
	private final AlarmManager mAlarmManager;
	/**
	 * Starts true because the constructor registers the receiver. It lets unregisterReceiver run
	 * more than once without unregistering twice, which would throw IllegalArgumentException.
	 */
	private boolean mIsRegistered = true;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mTask.onTimedIntervalEvent(TimedIntervalHelper.this);
		}
	};

	public TimedIntervalHelper(Context context, TimedIntervalTask task) {
		mContext = context;
		mTask = task;
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// setPackage keeps the broadcast within this app.
		Intent intent = new Intent(ACTION + mId).setPackage(context.getPackageName());
		mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		context.registerReceiver(mReceiver, new IntentFilter(ACTION + mId));
	}

	public UUID getId() {
		return mId;
	}

	/** The task runs once, delayMs from now. */
	public void schedule(long delayMs) {
		Log.d(TAG, "next event in " + delayMs + " ms");
		// elapsedRealtime also counts time spent asleep, and WAKEUP wakes the device. Because the
		// PendingIntent is the same, a new call replaces any alarm still pending; e.g. 300000
		// fires five minutes from now.
		mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, mPendingIntent);
	}

	public void cancel() {
		mAlarmManager.cancel(mPendingIntent);
	}

	public void unregisterReceiver() {
		// Cancels first so that no alarm fires after the receiver is gone.
		cancel();
		if (mIsRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mIsRegistered = false;
		}
	}
}
