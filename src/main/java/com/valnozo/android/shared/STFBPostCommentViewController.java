/*
 * A screen where the user types a comment and submits it. submitComment shows the spinner and
 * passes the typed text and postHandler to a new STFBCommentSetter, started with start(). Later,
 * postHandler gets a result code, hides the spinner and either reports the outcome or closes the
 * page. The options menu depends on whether the delegate has a current trip. closeApp and
 * backToStart hand a result code back to the screen that opened this one.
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

public class STFBPostCommentViewController extends STScreen {

	private Button button;
	private EditText editText;
	private STDelegate myDelegate;
	private ProgressBar progressBar;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.myDelegate = STDelegate.getInstance(this.getApplicationContext());
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stfbpostcomment);

		this.progressBar = (ProgressBar) this.findViewById(R.id.stProgress);
		this.progressBar.setIndeterminate(true);
		// The spinner stays hidden until a submit is under way, and postHandler hides it again for
		// every result code.
		this.progressBar.setVisibility(View.INVISIBLE);

		this.editText = (EditText) this.findViewById(R.id.stFBPostCommentEditText);

		this.button = (Button) this.findViewById(R.id.stFBPostCommentButton);
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				STFBPostCommentViewController.this.submitComment();
			}
		});
	}

	public void submitComment() {
		this.progressBar.setVisibility(View.VISIBLE);
		// The text is read once, here, so edits made after the press do not reach the setter.
		final STFBCommentSetter setter = new STFBCommentSetter(
				STFBPostCommentViewController.this, this.postHandler,
				STFBPostCommentViewController.this.editText.getText()
						.toString());
		setter.start();
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		// A current trip id selects the main menu; without one the no-trip menu is used.
		if (this.myDelegate.getCurrentTripId() != null) {
			inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
		return true;
	}

	@Override
	public void closePage() {
		this.finish();
	}

	@Override
	public void closeApp() {
		// The caller gets CLOSE_APP, or BACK_TO_START below, through the activity result before
		// this screen finishes.
		this.setResult(STConstants.CLOSE_APP, new Intent());
		this.finish();
	}

	@Override
	public void backToStart() {
		this.setResult(STConstants.BACK_TO_START);
		this.finish();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread creating the activity, so
	 * handleMessage runs on that thread and can touch the views.
	 */
	private Handler postHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			STFBPostCommentViewController.this.progressBar
					.setVisibility(View.INVISIBLE);
			// Code 1 means posted: show a short message and close. Codes 2 and 3 give the
			// can't-connect message, and 4 gives the offline message. Any other code only hides
			// the spinner.
			if (msg.what == 1) {
				STUtils.displayQuickMessage(STFBPostCommentViewController.this,
						STFBPostCommentViewController.this
								.getString(R.string.fb__msg_posted));
				STFBPostCommentViewController.this.closePage();
			} else if ((msg.what == 2) || (msg.what == 3)) {
				STUtils.displayCantConnectMessage(STFBPostCommentViewController.this);
			} else if (msg.what == 4) {
				STUtils.displayOfflineMessage(STFBPostCommentViewController.this);
			}
		}
	};

}
