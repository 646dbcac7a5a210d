/* Stand-in for Google Maps' UiSettings (not served in a usable form): the map's control switches. */
package com.google.android.gms.maps;

public final class UiSettings {

	boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
