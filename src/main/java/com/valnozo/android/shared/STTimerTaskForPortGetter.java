/*
 * When the timer fires, clears the watcher's timerRunning flag, then creates and starts an
 * STPortGetter with the stored activity and handler.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;
import android.widget.ProgressBar;

import java.util.TimerTask;

public class STTimerTaskForPortGetter extends TimerTask {
	private STTextWatcher watcher;
	private Handler handler;
	private Activity activity;
	
	public STTimerTaskForPortGetter(STTextWatcher theWatcher, Activity theActivity, Handler theHandler, ProgressBar thePB) {
		watcher = theWatcher;
		activity = theActivity;
		handler = theHandler;
	}
	
	public void run() {
		watcher.timerRunning = false;
		
		// stringToPass is read when the task runs, not when it was built.
		STPortGetter pg = new STPortGetter(activity, handler, watcher.stringToPass);
		pg.start();

	}
}
