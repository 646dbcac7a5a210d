/* Stand-in for the Android support library's ResourcesCompat (not served in a usable form): hands on to the platform Resources. */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

	private ResourcesCompat() {
	}

	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
		return res.getDrawable(id, theme);
	}
}
