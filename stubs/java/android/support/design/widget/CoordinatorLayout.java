/* Stand-in for the Android design library's CoordinatorLayout (not served in a usable form): a FrameLayout, which is all the code needs (a holder for Snackbars). */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lays out like a FrameLayout, with no child behaviors.
 */
public class CoordinatorLayout extends FrameLayout {

	public CoordinatorLayout(Context context) {
		super(context);
	}

	public CoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
