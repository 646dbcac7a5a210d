/* Stand-in for the Android support library's DrawableCompat (not served in a usable form): platform drawables take a tint themselves, so this hands on to them. */
package android.support.v4.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {

	private DrawableCompat() {
	}

	/** Platform drawables are tintable already, so the drawable itself is returned. */
	public static Drawable wrap(Drawable drawable) {
		return drawable;
	}

	public static void setTintList(Drawable drawable, ColorStateList tint) {
		drawable.setTintList(tint);
	}
}
