package com.valnozo.android.shared;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valnozo.android.shared.ar.ARCameraSurface;

/**
 * Car park photo: shows the camera preview, and the click button takes a picture that
 * STSavePhotoTask stores with the car's location.
 */
public class STCameraCapture extends STScreen {

	private static final String TAG = STCameraCapture.class.getSimpleName();
	private ARCameraSurface cameraSurface;
	private Button clickButton;
	private STDelegate myDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stcamera_slate);
		myDelegate = STDelegate.getInstance(getApplicationContext());

		cameraSurface = new ARCameraSurface(this);
		((FrameLayout) findViewById(R.id.preview)).addView(cameraSurface);

		clickButton = (Button) findViewById(R.id.camera_click_button);
		clickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void takePicture() {
		Camera camera = cameraSurface.getCamera();
		if (camera == null) {
			STUtils.error(TAG, "No camera to take the picture with");
			return;
		}
		// One picture at a time: the button comes back once the JPEG has been handed over.
		clickButton.setEnabled(false);
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] jpeg, Camera camera) {
					// The preview stops for the picture; start it again for the next one.
					camera.startPreview();
					clickButton.setEnabled(true);
					new STSavePhotoTask(STCameraCapture.this, "").execute(jpeg);
				}
			});
		} catch (Exception e) {
			STUtils.error(TAG, "takePicture failed", e);
			clickButton.setEnabled(true);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (myDelegate.isLocationGPS()) {
			inflater.inflate(R.menu.menu_camera_gps_on, menu);
		} else {
			inflater.inflate(R.menu.menu_camera_gps_off, menu);
		}
		return true;
	}
}
