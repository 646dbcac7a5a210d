package se.valtatix.android.otg.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.api.InternalApiClient;
import se.valtatix.android.otg.utils.Utils;

/**
 * Second step of a password reset, opened by AuthenticationActivity once a reset PIN was
 * requested or from its "enter PIN" link. The PIN and the new password are sent through an
 * unauthenticated client; on success the screen closes and the user signs in with the new
 * password.
 */
public class ResetPasswordActivity extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger(ResetPasswordActivity.class);

	private InternalApiClient unregisteredClient = null;

	private EditText mPin;
	private EditText mPassword;
	private Button mActionButton;
	private TextView mStatusMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nobody is signed in here, so the reset goes through a client without a user, as the
		// reset request in AuthenticationActivity does.
		unregisteredClient = new InternalApiClient(null, "https://home.example/api/internal");
		unregisteredClient.setUpClient("UNKNOWN", "UNKNOWN");

		setContentView(R.layout.activity_reset_password);

		mPin = (EditText) findViewById(R.id.reset_password_pin);
		mPassword = (EditText) findViewById(R.id.reset_password_new_password);
		mStatusMessage = (TextView) findViewById(R.id.reset_password_status);
		mActionButton = (Button) findViewById(R.id.reset_password_button);

		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					// The PIN is trimmed but the password is sent as typed, so spaces in it are
					// kept.
					resetPassword(mPin.getText().toString().trim(), mPassword.getText().toString());
				}
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				return false;
			}
		});

		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword(mPin.getText().toString().trim(), mPassword.getText().toString());
			}
		});
	}

	/**
	 * Sends the PIN and the new password off the UI thread. An empty PIN or password is not sent
	 * and counts as a failure. The controls stay disabled while the request runs.
	 */
	private void resetPassword(final String pin, final String password) {
		// When offline nothing is sent, and the controls stay enabled so the user can try again.
		if (!Utils.hasNetworkAccess(this)) {
			mStatusMessage.setText(R.string.notification_text_offline);
			return;
		}
		// Disabled so a second tap cannot send another request while this one runs.
		setEnabled(false);
		// Clears a message left by an earlier attempt.
		mStatusMessage.setText("");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;

				try {
					// Empty input is checked here in the task, so it ends in the same failure
					// message as a server error.
					if (!pin.isEmpty() && !password.isEmpty()) {
						unregisteredClient.resetPassword(pin, password);
						result = true;
					}
				} catch (Exception ex) {
					LOG.error("Failed to reset password", ex);
					result = false;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean res) {
				// Re-enabled in both outcomes. On success the screen closes anyway.
				setEnabled(true);
				if (res) {
					Toast.makeText(getApplicationContext(), getString(R.string.ok_reset_password), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					mStatusMessage.setText(R.string.failed_to_reset_password);
				}
			}
		}.execute();
	}

	private void setEnabled(final boolean enabled) {
		mActionButton.setEnabled(enabled);
		mPin.setEnabled(enabled);
		mPassword.setEnabled(enabled);
	}
}
