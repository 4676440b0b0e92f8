/*
 * Saves a JPEG taken for the car park location, then records that location with an optional
 * description. doInBackground writes the bytes to a file under external storage, and onPostExecute
 * then opens a dialog on the UI thread. Either dialog button calls doSetData, which adds GPS EXIF
 * tags when GPS is on and hands the file name, coordinates and description to STMenuController.
 * photo and fileName are set in the background step and read later from the dialog callbacks.
 */
package com.valnozo.android.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

public class STSavePhotoTask extends AsyncTask<byte[], String, String> 
{
	private static final String TAG = STSavePhotoTask.class.getSimpleName();
	
	private Activity callerActivity;
	private File photo;
	private String fileName;
	private STDelegate myDelegate;
	/**
	 * Starts as the caller's text and is replaced only by a non-empty entry in the dialog.
	 */
	private String description;

	public STSavePhotoTask(Activity activity, String description) {
		this.callerActivity = activity;
		this.description = description;
		myDelegate = STDelegate.getInstance(activity.getApplicationContext());
	}
	
	/**
	 * Returns the string "true" or "false" rather than a Boolean, and writes only the first byte
	 * array passed to execute.
	 */
	protected String doInBackground(byte[]... jpeg) {

		String stored = "false";
		File storeDirFile = new File ( 
				Environment.getExternalStorageDirectory() + "/" + 
				myDelegate.getContext().getString(R.string.storeDirName));
		// mkdir creates only the last directory level; if it fails, the read/write check below
		// makes the result "false".
		if (!storeDirFile.exists() ) {
			storeDirFile.mkdir() ;   
		}

		if ( storeDirFile.canRead() && storeDirFile.canWrite() ) { 

			// Without an email or a trip id, no file name can be formed and the task reports
			// "false".
			if (myDelegate.getEmail() != null && myDelegate.getCurrentTripId() != null) {

				// The name depends only on email and trip id, so each trip has one file, and a
				// later save replaces it after the delete below.
				String prefix = STUtils.removeNonAlphaNumeric(myDelegate.getEmail()
						+ "_" + myDelegate.getCurrentTripId());

				fileName= prefix + "_car_location.jpg";
				photo = new File(storeDirFile, fileName);					

				if(photo.exists()){
					photo.delete();
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(photo.getPath());
					fos.write(jpeg[0]);
					// stored becomes "true" only after the whole write succeeds; a failed close is
					// logged but does not change it.
					stored = "true";
				}
				catch (Exception e) {
					STUtils.error(TAG, e.toString());
				}
				finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							STUtils.error(TAG, e.toString());
						}
					}
				}
			}
		}
		return stored;
	} // doInBackground

	/**
	 * Asks for the description once the photo was written. When nothing was written, the location
	 * is not saved and the user is told so.
	 */
	protected void onPostExecute(String result) {
		if ("true".equals(result)) {
			askDescription();
		} else {
			STUtils.displayErrorMessage(callerActivity, callerActivity.getString(R.string.text_Car_location_not_saved));
		}
	}
	
	/**
	 * If building the dialog throws, the error is logged and doSetData is never reached, so no
	 * location is saved.
	 */
	private void askDescription() {
		try {						
			LayoutInflater factory = LayoutInflater.from(callerActivity);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			final EditText editText = (EditText) textEntryView.findViewById(R.id.adte_ET);

			AlertDialog.Builder adb = new AlertDialog.Builder(callerActivity);
			adb.setTitle(callerActivity.getString(R.string.label_Add_description));
			adb.setView(textEntryView);
			adb.setPositiveButton(callerActivity.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* User clicked OK: take the entered description */
					if (which == DialogInterface.BUTTON_POSITIVE) {						
						String value = editText.getText().toString();
						// An empty entry keeps the description given to the constructor.
						if ((value != null) && (!value.equals(""))) {
							description = value;
						}
					} // which = DialogInterface.BUTTON_POSITIVE
					// OK saves whether or not any text was entered.
					doSetData();
				}
			});
			adb.setNegativeButton(callerActivity.getString(R.string.button_Skip), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* User skipped: keep the existing description */
					doSetData();
				}
			});
			adb.show();

		} catch(Exception e) {
			STUtils.error(TAG, e.toString());
		}		
	}

	/**
	 * Runs on the UI thread from a dialog button, after doInBackground has finished, so fileName
	 * and photo are already set.
	 */
	private void doSetData() {
		setGPSData(fileName, photo);		
		STUtils.displayMessage(callerActivity, callerActivity.getString(R.string.title_Photo_saved), 
				callerActivity.getString(R.string.phrase_Car_location_saved));	
	}

	/**
	 * Without GPS, the location is saved with empty coordinates. With GPS, it
	 * is saved after the EXIF tags are written; any exception there is only
	 * logged.
	 */
	private void setGPSData(String fileName, File photo) {

		if (!myDelegate.isLocationGPS()) {		
			STMenuController.saveCarParkLocationSelected(callerActivity, false, fileName, 
					"", "", description);
		} else {
			double latitude = myDelegate.getMyLatitude();
			double longitude = myDelegate.getMyLongitude();

			try {
				DMSCoordinates dmsCoordinatesLatitude = GeoUtils.getDMS_Coordinates(latitude, "LATITUDE");
				DMSCoordinates dmsCoordinatesLongitude = GeoUtils.getDMS_Coordinates(longitude, "LONGITUDE");

				ExifInterface exifInterface;

				exifInterface = new ExifInterface(photo.getPath());

				// EXIF stores each GPS coordinate as three rationals, for degrees, minutes and
				// seconds, each written here over 1, with the hemisphere letter in the matching
				// REF tag.
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, 
						dmsCoordinatesLatitude.getDegree() + "/1," + dmsCoordinatesLatitude.getMinute() + "/1," + dmsCoordinatesLatitude.getSeconds() + "/1");						
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,  dmsCoordinatesLatitude.getDirection());

				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, 
						dmsCoordinatesLongitude.getDegree() + "/1," + dmsCoordinatesLongitude.getMinute() + "/1," + dmsCoordinatesLongitude.getSeconds() + "/1");	
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, dmsCoordinatesLongitude.getDirection());

				// saveAttributes rewrites the file; if anything in this block throws, the location
				// is still saved below, just without the tags.
				exifInterface.saveAttributes();
				
			} catch (Exception e) {
				STUtils.error(TAG, "Message: " + e.getMessage() + " Class: " + e.getClass(), e);
			}
			// The coordinates are passed as decimal strings, so 48.137 becomes "48.137".
			STMenuController.saveCarParkLocationSelected(callerActivity, true, fileName, 
					"" + latitude, "" + longitude, description);
		}			
	}
}
