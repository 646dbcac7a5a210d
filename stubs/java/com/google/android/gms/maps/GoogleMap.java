/* Stand-in for Google Maps' GoogleMap (not served in a usable form): keeps the markers and camera of a MapView,
 * which draws them as text. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	final UiSettings uiSettings = new UiSettings();
	CameraUpdate camera;
	int mapType = MAP_TYPE_NORMAL;
	boolean myLocationEnabled;
	private final MapView mView;

	GoogleMap(MapView view) {
		mView = view;
	}

	public void setMapType(int type) {
		mapType = type;
		mView.postInvalidate();
	}

	/**
	 * This is only stored. The library draws the location and throws SecurityException without
	 * location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void addMarker(MarkerOptions options) {
		synchronized (markers) {
			markers.add(options);
		}
		mView.postInvalidate();
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
		mView.postInvalidate();
	}
}
