/*
 * Screen where the user types a question and submits it. The button starts an STFBQuestionSetter
 * thread, handing it the typed text and postHandler, and shows the progress bar. When any integer
 * code arrives on postHandler, the bar is hidden and the code becomes a toast, an error message or
 * the closing of the screen. The menu and the close and back-to-start actions end the screen, the
 * last two with a result code for the caller.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class STFBAskQuestionViewController extends STScreen {

	private STDelegate myDelegate;
	private EditText editText;
	private Button button;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		myDelegate = STDelegate.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stfbaskquestion);
		
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		editText = (EditText) findViewById(R.id.stFBAskQuestionEditText);
		button = (Button) findViewById(R.id.stFBAskQuestionButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				STFBAskQuestionViewController.this.submitComment();
			}
		});
		
	}

	/**
	 * Called from the button. The text is read once here, so edits made while the request runs are
	 * not sent, and each tap starts another thread.
	 */
	public void submitComment() {
		progressBar.setVisibility(ProgressBar.VISIBLE);
		STFBQuestionSetter setter = new STFBQuestionSetter(this, postHandler, editText.getText().toString());
		setter.start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may change views. Code 1 shows a toast and closes the screen, 2 and 3 share the
	 * can't-connect message, and 4 shows the offline message. Any other code only hides the
	 * progress bar.
	 */
	private Handler postHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			if (msg.what == 1) {
				STUtils.displayQuickMessage(STFBAskQuestionViewController.this, getString(R.string.fb__msg_posted));
				STFBAskQuestionViewController.this.closePage();
			} else if (msg.what == 2 || msg.what == 3) {
				STUtils.displayCantConnectMessage(STFBAskQuestionViewController.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STFBAskQuestionViewController.this);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// With a current trip id the main menu is shown; without one, the notrip menu is shown
		// instead.
		if (myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}
	
	@Override
	public void closePage() {
		finish();
	}
	
	@Override
	public void closeApp() {
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	
	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();
	}
	
}
