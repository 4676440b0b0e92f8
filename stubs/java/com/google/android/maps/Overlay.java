// Stand-in for the Maps v1 add-on's Overlay: the base type of what a MapView shows over the map.
package com.google.android.maps;

public abstract class Overlay {
}
