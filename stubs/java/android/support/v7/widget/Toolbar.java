/* Stand-in for the Android support library's Toolbar (not served in a usable form): the platform Toolbar. The stand-in ActionBar puts custom views inside one,
 * which sits in the platform action bar's own Toolbar, so content insets set here are set on that outer Toolbar too. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setContentInsetsAbsolute(int contentInsetLeft, int contentInsetRight) {
		super.setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
		if (getParent() instanceof android.widget.Toolbar) {
			((android.widget.Toolbar) getParent()).setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
		}
	}
}
