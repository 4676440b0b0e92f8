/*
 * Debounces typing into a text view: valid text shows the progress bar and schedules one
 * STTimerTaskForPortGetter two seconds later. The public fields timerRunning and stringToPass are
 * shared with that task, which receives this watcher.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class STTextWatcher implements TextWatcher {
	
	private TextView textView;
	
	private Handler handler;
	
	private ProgressBar progressBar;
	
	private Activity activity;
	
	public boolean timerRunning;
	
	public String stringToPass;
	
	private Timer timer;
	
	public STTextWatcher(Activity activity, TextView textView, Handler handler, ProgressBar progressBar) {
		this.activity = activity;
		this.textView = textView;
		this.handler = handler;
		this.progressBar = progressBar;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String str = textView.getText().toString();
		// For example, "Lo" is ignored, "Lon" qualifies, and "London (LHR)" is skipped because it
		// contains "(".
		if (str != null && str.length() >= 3 && str.indexOf("(") == -1) {
			progressBar.setVisibility(View.VISIBLE);
			// While a task is pending, later text only replaces stringToPass. A new task is
			// scheduled only while timerRunning is false.
			stringToPass = str;
			if (!timerRunning) {
				if (timer == null) {
					timer = new Timer();
				}
				TimerTask stTimerTaskForPortGetter = new STTimerTaskForPortGetter(this, activity, handler, progressBar);
				// The run time is the current time plus two seconds.
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(Calendar.SECOND, 2);
				timer.schedule(stTimerTaskForPortGetter, gc.getTime());
				timerRunning = true;
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		 // not used for anything here but necessary to stop compiler moaning

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		 // not used for anything here but necessary to stop compiler moaning

	}

}
