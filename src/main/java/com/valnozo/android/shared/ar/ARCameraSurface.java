package com.valnozo.android.shared.ar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valnozo.android.shared.STUtils;

/**
 * Shows the back camera's preview. The camera is opened at once and again when the surface
 * comes back, and released when the surface goes. Without a camera the surface stays blank.
 */
public class ARCameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = ARCameraSurface.class.getSimpleName();
	private Camera camera = null;

	public ARCameraSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		openCamera();
	}

	public Camera getCamera() {
		return camera;
	}

	private void openCamera() {
		try {
			camera = Camera.open();
		} catch (Exception e) {
			STUtils.error(TAG, "Camera not available", e);
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			openCamera();
		}
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			STUtils.error(TAG, "Preview display failed", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
