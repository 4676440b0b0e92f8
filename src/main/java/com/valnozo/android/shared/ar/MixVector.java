package com.valnozo.android.shared.ar;

/**
 * A 3D vector of floats: a local offset in metres, or a screen position in x and y.
 */
public class MixVector {

	public float x = 0;
	public float y = 0;
	public float z = 0;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
