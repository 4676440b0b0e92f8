/*
 * Lets the user enter a parking space for the current trip and sends it to the server on a
 * background thread. Tapping save hides the keyboard and rejects an empty entry. In offline mode
 * it reports that at once; otherwise it shows the progress bar and starts an STParkingSetter with
 * this screen's handler. The setter posts a numeric result code back to that handler, which hides
 * the progress bar and shows a success alert, a server error, a connection message or the offline
 * message. The shared STDelegate supplies the theme, trip id, offline flag and the stored parking
 * space.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

public class STParking extends STScreen {
	
	private Button saveButton;
	private TextView parkingLabel;
	private TextView parkingLabel2;
	private EditText parkingEditText;
	private LinearLayout mainView;
	private STDelegate myDelegate;
	
	/**
	 * Created with no Looper argument while the activity is built, so it is bound to the UI
	 * thread. That is why the worker thread may post codes here and the views can still be touched
	 * in handleMessage.
	 */
	private Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 // The progress bar is hidden for every code, including codes with no branch below,
			 // which otherwise do nothing.
			 progressBar.setVisibility(View.INVISIBLE);
			 if (msg.what == 1) {
				 // success
				 goToSuccess();
			 } else if (msg.what == 6) {
				 // display the error message sent by the server
				 STUtils.displayErrorMessage(STParking.this, msg.getData().getString("msg"));
			 } else if ((msg.what == 2) || (msg.what == 3)) {
				 // uh oh, internet is not working
				 STUtils.displayCantConnectMessage(STParking.this);
			 } else if (msg.what == 4) {
				 // Work offline - display message
				 STUtils.displayOfflineMessage(STParking.this);
			 }
		 }
	};
	
	
	public void onCreate(Bundle savedInstanceState) {
 	
		myDelegate = STDelegate.getInstance(getApplicationContext());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stparking);
		parkingLabel = (TextView) findViewById(R.id.stParkingLabel);
		parkingLabel2 = (TextView) findViewById(R.id.stParkingLabel2);
		parkingEditText = (EditText) findViewById(R.id.stParkingEditText);
		saveButton = (Button)findViewById(R.id.stParkingButton);
		saveButton.setOnClickListener(new ButtonHandler());	
		
		// progressBar is not declared in this class; it is a field inherited from STScreen.
		progressBar = (ProgressBar) findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		mainView = (LinearLayout)findViewById(R.id.mainView);
		STTheme currentTheme = myDelegate.getCurrentTheme();
		if (currentTheme != null) {
			mainView.setBackgroundColor(currentTheme.getFormBackgroundColor());
			parkingLabel.setTextColor(currentTheme.getFormTextColor());
			parkingLabel2.setTextColor(currentTheme.getFormTextColor());
			// Any exception here, such as a view missing from the layout, silently stops the
			// remaining theming steps, so later views keep their layout colours.
			try {
				TableLayout topBar = (TableLayout)findViewById(R.id.stTopBar);
				topBar.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView stella = (ImageView) findViewById(R.id.header_IV);		
				stella.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout)findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			} catch (Exception ignore) {}
		} else {
			// With no theme set, the header image is always forced visible.
			ImageView stella = (ImageView) findViewById(R.id.header_IV);
			stella.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void handleButtonClick(View v){
		
		if (v.equals(saveButton)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
				    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(parkingEditText.getWindowToken(), 0);
			// try to set the parking
			boolean validates = true;
			String space = parkingEditText.getText().toString();
			// Only a zero-length entry is rejected, so a string of spaces passes validation and is
			// sent as is.
			if ((space == null) || (space.length() == 0)) {
				// Let them know what they need to do.
				STUtils.displayValidationError(
						this,
						getString(R.string.validation_error_no_parking));
				validates = false;
			}
			
			if (validates) {
				// The offline check here avoids starting a thread at all; code 4 still goes
				// through the handler, so the message is shown the same way as for a worker
				// result.
				if (myDelegate.isWorkOffline()) {
					// work offline
					handler.sendEmptyMessage(4);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					// The trip id is read from the delegate at click time, and the raw entered
					// text is passed unchanged; the setter does the URL encoding.
					STParkingSetter ps = new STParkingSetter(
							this,
							handler,
							getApplicationContext(),
							myDelegate.getCurrentTripId(),
							space);
					ps.start();
				}
			}
			
			
		}
	}

	
	/**
	 * Builds part 1, then, if a space is stored, a space, part 2, another space and the stored
	 * value, then part 3. For example, with "B12" stored the text is part1 + " " + part2 + " B12"
	 * + part3. The stored value is whatever the setter last saved, which can predate this request.
	 */
	private void goToSuccess() {
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.alert_Parking_part_1));
		String parkingSpace = myDelegate.getParkingSpace();
		if (parkingSpace != null) {
			sb.append(" ");
			sb.append(getString(R.string.alert_Parking_part_2));
			sb.append(" ");
			sb.append(parkingSpace);
		}
		sb.append(getString(R.string.alert_Parking_part_3));
		STUtils.displayMessage(this, getString(R.string.alert_title_Parking),
				sb.toString());
	}
	
	
	/**
	 * A trip menu is shown only when the delegate reports an active trip that also has a trip id;
	 * otherwise the no-trip menu is used.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		if (myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)) {
		    inflater.inflate(R.menu.main_menu, menu);
		} else {
			inflater.inflate(R.menu.notrip_menu, menu);
		}
	    return true;
	}
	
	
	private class ButtonHandler implements View.OnClickListener {

		public void onClick(View v){
			handleButtonClick(v);
		}

	}


	@Override
	public void closePage() {
		finish();
	}


	@Override
	public void closeApp() {
		// Closing the app is signalled upward as a result code with an empty Intent, so the
		// calling screen can finish in turn.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}


	@Override
	public void backToStart() {
		setResult(STConstants.BACK_TO_START);
		finish();		
	}

	
}
