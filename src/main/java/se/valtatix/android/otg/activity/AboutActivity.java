package se.valtatix.android.otg.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.valtatix.android.otg.BuildConfig;
import se.valtatix.android.otg.R;

/**
 * Shows the application name and the version it was built as. It needs no services, so nothing
 * is refreshed while it is open.
 */
public class AboutActivity extends ValtatixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView appName = new TextView(this);
		appName.setGravity(Gravity.CENTER);
		appName.setText(R.string.app_name);
		layout.addView(appName);

		// The version name may be empty in a build, and then only the version code is shown.
		TextView version = new TextView(this);
		version.setGravity(Gravity.CENTER);
		if (BuildConfig.VERSION_NAME != null && !BuildConfig.VERSION_NAME.isEmpty()) {
			// Example: version name "2.1" and code 42 show as "2.1 (42)"; with an empty name only
			// "42" is shown.
			version.setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
		} else {
			version.setText(String.valueOf(BuildConfig.VERSION_CODE));
		}
		layout.addView(version);

		setContentView(layout);
	}

	/**
	 * Does nothing: the name and version are read once in onCreate and cannot change while the app
	 * runs.
	 */
	@Override
	public void fetchAndUpdateCurrentContext() {}
}
