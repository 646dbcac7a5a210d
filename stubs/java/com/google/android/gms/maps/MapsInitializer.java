/* Stand-in for Google Maps' MapsInitializer (not served in a usable form): the placeholder map needs no set-up. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public static void initialize(Context context) {
	}
}
