/*
 * Shows the state of the stored car location and offers store, find and view-photo actions. It
 * reads a per-user, per-trip JSON record from external storage and shows the find button when a
 * location is stored, or the view button when only a photo file is recorded. onCreate sets the
 * layout, then fetches the delegate, looks up the views and configures them, in that order,
 * because setTheViews uses the fields that getTheViews fills. Store and find both start STLocation
 * with an action extra. Navigation result codes that come back from child screens are passed up by
 * finishing with the same code.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class STCplHasLoc extends STScreen
{
	/**
	 * Shared delegate singleton that supplies the theme, email, trip id and trip state used on
	 * this screen.
	 */
	private STDelegate myDelegate;

	private TextView ins;
	private Button storeButton;
	private Button findButton;
	private Button viewButton;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stcplhasloc);
		myDelegate = STDelegate.getInstance(getApplicationContext());

		getTheData();
		// Views must be looked up before setTheViews runs, because it dereferences ins, the three
		// buttons and progressBar.
		getTheViews();
		setTheViews();

	}
	private void getTheData()
	{
		myDelegate = STDelegate.getInstance(getApplicationContext());
	}
	private void getTheViews()
	{
		storeButton = (Button)findViewById(R.id.stCplHasLocStoreButton);
		findButton = (Button)findViewById(R.id.stCplHasLocFindButton);
		viewButton = (Button)findViewById(R.id.stCplHasLocViewButton);
		// progressBar is inherited rather than declared in this class; it is assigned here so
		// setTheViews can configure it.
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		ins = (TextView) findViewById(R.id.stCplHasLoc_Instructions);
	}
	private void setTheViews()
	{
		// The spinner starts hidden, and nothing in this class shows it again.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		// themes
		STTheme currentTheme = myDelegate.getCurrentTheme();
		// With no theme set, only the header image is forced visible, and the layout keeps its own
		// colors.
		if (currentTheme != null)
		{
			/*   change main backgorund color in the layout   */
			LinearLayout mainView = (LinearLayout) findViewById(R.id.stCplHasLoc_mainView);

			// change the instructions text view
			final TextView instructionsTV = (TextView) findViewById(R.id.stCplHasLoc_Instructions);
			instructionsTV.setTextColor(currentTheme.getScreenTextColor());
			instructionsTV.setBackgroundColor(currentTheme.getScreenBackgroundColor());

			// change main background color
			mainView.setBackgroundColor(currentTheme.getScreenBackgroundColor());

			// The top bar, header image and outer view are looked up by shared ids; any exception
			// here is swallowed so the location check and button setup below still run.
			try
			{
				TableLayout tbl = (TableLayout) findViewById(R.id.stTopBar);
				tbl.setBackgroundColor(currentTheme.getNavBarColor());
				ImageView iv = (ImageView) findViewById(R.id.header_IV);
				iv.setVisibility(currentTheme.getStellaVisibility());
				LinearLayout wholeView = (LinearLayout) findViewById(R.id.wholeView);
				wholeView.setBackgroundColor(currentTheme.getScreenBackgroundColor());
			}
			catch (Exception e)
			{}
		}
		else
		{
			ImageView iv = (ImageView) findViewById(R.id.header_IV);
			iv.setVisibility(View.VISIBLE);
		}

		// The record is keyed by email and trip id joined with an underscore, e.g. user x on trip
		// 7 gives x_7, so each user and trip has its own entry. A null result leaves the layout's
		// default button visibility in place.
		JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
		if(locationJSONObject != null)
		{
			// Missing keys default to false and empty, so a record that has neither leaves the
			// buttons as the layout sets them.
			boolean hasLocation = STUtils.getBoolFromJSON(locationJSONObject, "hasLocation", false);
			String photoFile = STUtils.getStringFromJSON(locationJSONObject, "photoFile", "");
			// A stored location takes precedence over a photo: find is shown and view is hidden
			// even when photoFile is also set.
			if(hasLocation)
			{
				ins.setText(getString(R.string.stcplhasloc_message_Location_Stored_Find));
				viewButton.setVisibility(View.GONE);
				findButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Reached only when hasLocation is false; a non-empty photo file switches the
				// screen to the view button.
				if(photoFile != null && !photoFile.equals(""))
				{
					ins.setText(getString(R.string.stcplhasloc_message_Location_Stored_View));
					findButton.setVisibility(View.GONE);
					viewButton.setVisibility(View.VISIBLE);
				}
			}
		}


		storeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent newIntent = new Intent(STCplHasLoc.this, STLocation.class);
				Bundle bundle = new Bundle();
				bundle.putString("action", "store");
				newIntent.putExtras(bundle);
				// Request code 201 is not checked in onActivityResult, which acts on the result
				// code alone.
				startActivityForResult(newIntent, 201);
			}
		});

		findButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent newIntent = new Intent(STCplHasLoc.this, STLocation.class);
				Bundle bundle = new Bundle();

				// Both coordinates start as NaN, so STLocation receives NaN when the file is
				// missing or cannot be read.
				double latitude = Double.NaN;
				double longitude = Double.NaN;
				JSONObject locationJSONObject = STUtils.getJSONFromExternalFile("carLocation.txt", myDelegate.getEmail() + "_" + myDelegate.getCurrentTripId(), getApplicationContext());
				if(locationJSONObject != null)
				{
					try
					{
						// Coordinates are stored as strings in the JSON and parsed here; a missing
						// key or a bad number throws into the catch.
						latitude = Double.parseDouble(locationJSONObject.getString("latitude"));
						longitude = Double.parseDouble(locationJSONObject.getString("longitude"));
					}
					catch(Exception e)
					{
						// Every failure ends with both values NaN: longitude is either never
						// reached or never assigned, and latitude is reset here.
						latitude = Double.NaN;
					}
				}
				bundle.putString("action", "find");
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				bundle.putString("maptitle",getString(R.string.text_Your_car));
				bundle.putString("snippet",getString(R.string.stlocation_overlayitem_snippet_instructions_find));
				bundle.putString("flag", "car");
				newIntent.putExtras(bundle);
				startActivityForResult(newIntent, 201);
			}
		});
		
		viewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				// Photo viewing is handed to STMenuController, with this activity passed as the
				// context.
				STMenuController.viewPhotoSelected(STCplHasLoc.this);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu1)
	{
		MenuInflater inflater = getMenuInflater();
		// The trip menu is used only when the delegate reports an active trip and a non-null trip
		// id; otherwise the no-trip menu is used.
		if ( ( myDelegate.isInTrip() ) && ( myDelegate.getCurrentTripId() != null ) )
		{
			inflater.inflate(R.menu.menu_cpl, menu1);
		}
		else
		{
			inflater.inflate(R.menu.notrip_menu, menu1);
		}
		return true;
	}
	// methods inherited from super class
	public void closePage()
	{
		finish();
	}
	public void closeApp()
	{
		// The result code tells the caller how to continue; screens such as this one forward it by
		// finishing with the same code, which unwinds the stack one screen at a time.
		setResult(STConstants.CLOSE_APP, new Intent());
		finish();
	}
	public void backToStart()
	{
		setResult(STConstants.BACK_TO_START);
		finish();
	}
	public void backToAddTripStart()
	{
		setResult(STConstants.BACK_TO_ADDTRIP_START);
		finish();
	}
	/**
	 * Any listed result code from a child makes this screen finish with that same code; any other
	 * code leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int SubActivity_RequestCode, int resultCode, Intent data)
	{
		// pass navigation results on to the calling screen
		switch (resultCode)
		{
		case STConstants.CLOSE_APP:
			setResult(STConstants.CLOSE_APP, new Intent());
			finish();
			break;
		case STConstants.BACK_TO_START:
			setResult(STConstants.BACK_TO_START);
			finish();
			break;
		case STConstants.BACK_TO_ADDTRIP_START:
			setResult(STConstants.BACK_TO_ADDTRIP_START);
			finish();
			break;
		case STConstants.BACK_TO_CLOSE_ADDTRIP:
			setResult(STConstants.BACK_TO_CLOSE_ADDTRIP);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_MORE:
			setResult(STConstants.BACK_TO_START_OPEN_MORE);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_LOGIN:
			setResult(STConstants.BACK_TO_START_OPEN_LOGIN);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_TRIP_HOME:
			setResult(STConstants.BACK_TO_START_OPEN_TRIP_HOME);
			finish();
			break;
		case STConstants.BACK_TO_START_OPEN_ITINERARY:
			setResult(STConstants.BACK_TO_START_OPEN_ITINERARY);
			finish();
			break;
		case STConstants.BACK_OUT_OF_CAR_PARK:
			setResult(STConstants.BACK_OUT_OF_CAR_PARK);
			finish();
			break;
		}
		// The superclass still receives every result, including after setResult and finish have
		// run for a matching case.
		super.onActivityResult(SubActivity_RequestCode, resultCode, data);
	}
}
