/* Stand-in for the Android support library's ActionBar (not served in a usable form): hands on to the activity's platform ActionBar, doing nothing where the
 * theme has none. A custom view is put inside a support Toolbar, which becomes the platform bar's custom view, so the custom view's parent is a Toolbar. */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public class ActionBar {

	private final Activity mActivity;
	private View mCustomView;

	ActionBar(Activity activity) {
		mActivity = activity;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(showHome);
		}
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(showTitle);
		}
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setDisplayShowCustomEnabled(showCustom);
		}
	}

	public void setBackgroundDrawable(Drawable drawable) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setBackgroundDrawable(drawable);
		}
	}

	public void setCustomView(View view) {
		mCustomView = view;
		android.app.ActionBar bar = mActivity.getActionBar();
		Toolbar holder = new Toolbar(bar != null ? bar.getThemedContext() : mActivity);
		holder.addView(view, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (bar != null) {
			bar.setCustomView(holder, new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public View getCustomView() {
		return mCustomView;
	}
}
