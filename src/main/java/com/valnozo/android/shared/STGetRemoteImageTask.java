package com.valnozo.android.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asynchronous task to get a remote image
 */
public class STGetRemoteImageTask extends AsyncTask<byte[], String, String> {

	/**
	 * Callers poll isComplete() and getBm(); onPostExecute does nothing.
	 */
	private String imageURL;
	private volatile Bitmap bm;
	private volatile boolean complete = false;

	/**
	 * Construct using the URL of the image to be retrieved
	 * 
	 * @param imageURL
	 *            the URL of the image
	 */
	public STGetRemoteImageTask(String imageURL) {
		this.imageURL = imageURL;
	}

	@Override
	protected String doInBackground(byte[]... args) {
		String returnValue = null;
		try {
			URL aURL = new URL(imageURL);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				BufferedInputStream bis = new BufferedInputStream(is);
				bm = BitmapFactory.decodeStream(bis);
				bis.close();
			} finally {
				is.close();
			}
			// complete is set on every path, so it means finished, not succeeded.
			complete = true;
			returnValue = "OK";
		} catch (MalformedURLException e) {
			// there's nothing we can do here...
			complete = true;
		} catch (IOException e) {
			// there's nothing we can do here...
			complete = true;
		} catch (Exception e) {
			// there's nothing we can do here...
			complete = true;
		}
		// "OK" on success, null on any failure.
		return returnValue;
	}

	@Override
	protected void onPostExecute(String result) {

	}

	/**
	 * Null until the download succeeds. It also stays null if BitmapFactory can't decode the
	 * stream.
	 */
	public Bitmap getBm() {
		return bm;
	}

	public boolean isComplete() {
		return complete;
	}

}
