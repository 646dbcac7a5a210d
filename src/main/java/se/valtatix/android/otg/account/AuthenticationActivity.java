/*
 * Shows the sign-in screen for the account authenticator. It checks a username and password by
 * having the bound data service fetch the session and the directory. It then creates or updates
 * the AccountManager account and returns the account bundle to the caller that launched this
 * screen. A second mode hides the password field and asks for a password-reset token through a
 * separate client with no account, then opens the reset screen. mIsUpdating is set in onCreate
 * from the launching intent; setEnabled then keeps the username locked and onResume leaves it
 * alone, while a typed username survives pause and resume through shared preferences. A
 * confirmation dialog can also remove the account and clear the cache and preferences.
 */
package se.valtatix.android.otg.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import javax.ws.rs.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.activity.ResetPasswordActivity;
import se.valtatix.android.otg.activity.StartupActivity;
import se.valtatix.android.otg.api.InternalApiClient;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Extends AccountAuthenticatorActivity so that setAccountAuthenticatorResult hands the login
 * bundle back to the authenticator request that started this screen.
 */
public final class AuthenticationActivity extends AccountAuthenticatorActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationActivity.class);
    /**
     * Key for the auth token type.
     */
    public static final String PARAM_AUTHTOKEN_TYPE = "se.phonera.androidmobile.authtokenType";
    /**
     * Optional error message
     */
    protected static final String EXTRA_ERRORMESSAGE = "se.phonera.androidmobile.EXTRA_ERRORMESSAGE";
    /**
     * Dialog ID. Used for delete dialog
     */
    private static final int DIALOG_CONFIRM_DELETE = 0;
    /**
     * Wrapper to access Services
     */
    private ServiceConnector mServices;

    /**
     * Help text under the username, shown and hidden by showInfo each time the info icon is
     * tapped.
     */
    private TextView mLoginUsernameInfo;

    /**
     * Username field; in reset mode it is the only input, and in update mode it is filled from the
     * intent and kept disabled.
     */
    private EditText mUsername;
    private EditText mPassword;
    /**
     * Its click listener is replaced by forgottenPassword, so it either logs in or requests a
     * reset token, depending on the current mode.
     */
    private Button mActionButton;
    private TextView mStatusMessage;
    /**
     * Its text and listener are swapped by forgottenPassword; in reset mode it acts as the cancel
     * control.
     */
    private TextView mForgottenButton;
    private TextView mPinButton;


    /**
     * Used by findAccount, by removeAccount in the delete dialog and by setPassword after a login
     * that succeeds.
     */
    private AccountManager mAccountManager;
    /**
     * A client not tied to any account, created in onCreate and used only by forgottenPasswordGO
     * to send reset tokens.
     */
    private InternalApiClient unregisteredClient = null;

    /**
     * Flipped on every tap of the info icon, so taps alternate between showing and hiding the help
     * text.
     */
    private boolean mUsernameInfoVisible = false;

    /**
     * True when the launching intent names an account, meaning an existing account is being
     * re-authenticated and its name must not change.
     */
    private boolean mIsUpdating = false;

    /**
     * Flips the field's input type between the values 3 and 32, so each tap of the right button
     * switches keyboards. A field with any other type goes to 3 first. It refocuses and reopens
     * the soft keyboard so that the new keyboard shows at once.
     */
    private void handleSearchIconClick(EditText searchEditText) {
        if(searchEditText.getInputType() != 3)
        {
            searchEditText.setInputType(3);
            searchEditText.requestFocus();
            forceShowKeyboard(searchEditText);
        }
        else
        {
            searchEditText.setInputType(32);
            searchEditText.requestFocus();
            forceShowKeyboard(searchEditText);
        }

    }

    /**
     * Asks the input method manager to show the soft keyboard for the given view with
     * SHOW_IMPLICIT.
     */
    private void forceShowKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }



    /**
     * Order matters here: requestWindowFeature must run before setContentView, and the feature
     * drawable can only be set after it. Controls are enabled only once the service connector
     * reports that setup is complete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.debug("AuthenticationActivity 2 in onCreate");

        super.onCreate(savedInstanceState);

        // Created before any listener is attached, because the username editor's GO action can
        // reach forgottenPasswordGO, which uses it.
        unregisteredClient = new InternalApiClient(null, "https://home.example/api/internal");
        unregisteredClient.setUpClient("UNKNOWN", "UNKNOWN");

        mAccountManager = AccountManager.get(this);

        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.authenticationlayout);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and lay out behind the status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ImageView infoImageView = (ImageView) findViewById(R.id.info_image_view);

        String app_name = getString(R.string.app_name);
        // The info icon becomes visible only when the app name matches this text, ignoring case;
        // otherwise the layout's default visibility stays.
        if(app_name.equalsIgnoreCase("Valtatix Flow"))
            infoImageView.setVisibility(ImageView.VISIBLE);

        infoImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mUsernameInfoVisible = !mUsernameInfoVisible;

                showInfo(mUsernameInfoVisible);

            }
        });

        mLoginUsernameInfo = (TextView) findViewById(R.id.login_username_info);

        mUsername = (EditText) findViewById(R.id.login_username);
        mUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mUsername.setNextFocusForwardId(R.id.login_password);
        // GO only arises in reset mode, where forgottenPassword(true) sets it, and it sends the
        // reset request; NEXT moves focus to the password. Returning false lets the system run its
        // default action as well.
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    forgottenPasswordGO();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mPassword.requestFocus();
                }
                return false;
            }
        });


        mPassword = (EditText) findViewById(R.id.login_password);
        // GO on the password keyboard logs in with both values trimmed, the same as the action
        // button.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    login(mUsername.getText().toString().trim(), mPassword.getText().toString().trim());
                }
                return false;
            }
        });

        mStatusMessage = (TextView) findViewById(R.id.login_errormessage);

        final ImageButton rightSearchButton = (ImageButton) findViewById(R.id.right_button);
        // Toggles the keyboard type of the username field through handleSearchIconClick.
        rightSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSearchIconClick(mUsername);
            }
        });



        mActionButton = (Button) findViewById(R.id.login_button);
        mForgottenButton = (TextView) findViewById(R.id.login_forgotten);
        mPinButton = (TextView) findViewById(R.id.login_enter_pin);
        // Opens the reset screen directly, without sending a new reset token.
        mPinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startResetPasswordActivity();
            }
        });

        // An error message extra is shown in the status line, and an account-name extra switches
        // on update mode.
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey(EXTRA_ERRORMESSAGE)) {
                mStatusMessage.setText(intent.getStringExtra(EXTRA_ERRORMESSAGE));
            }
            if (intent.getExtras().containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                mIsUpdating = true;
            }
        }
        // In update mode the username comes from the intent and focus goes straight to the
        // password field.
        if (mIsUpdating) {
            mUsername.setText(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            mPassword.requestFocus();
        }


        // The default action is login; forgottenPassword replaces this listener when the mode
        // changes.
        mActionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                login(mUsername.getText().toString().trim(), mPassword.getText().toString().trim());
            }
        });

        // setupComplete enables the controls through runOnUiThread, because views may only be
        // changed on the UI thread.
        mServices = new ServiceConnector(getApplicationContext()) {

            @Override
            public void setupComplete() {
                AuthenticationActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        setEnabled(true);
                    }
                });
            }

        };
        // Binding starts here and is paired with doUnbindServices in onDestroy.
        mServices.doBindServices();

        // Switches the screen into reset mode.
        mForgottenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v instanceof TextView) {
                    forgottenPassword(true);
                }
            }
        });

    }


    /**
     * Switches between reset mode (start true) and login mode (start false) by changing the IME
     * action, the button texts, the visibility of the password field and both click listeners.
     * Each call replaces the listeners instead of adding to them, so toggling many times still
     * leaves one handler per control.
     */
    private void forgottenPassword(boolean start) {
        final EditText password = findViewById(R.id.login_password);
        if (start) {
            mUsername.setImeOptions(EditorInfo.IME_ACTION_GO);
            // Clears the next-focus target so that GO does not try to move focus to the hidden
            // password field.
            mUsername.setNextFocusForwardId(-1);

            mActionButton.setText(getString(R.string.logindialog_reset_password));

            // The password field is hidden but not cleared, so its text is still there when login
            // mode returns.
            password.setVisibility(View.GONE);

            mActionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    forgottenPasswordGO();
                }
            });

            mForgottenButton.setText(getString(R.string.cancel));

            mForgottenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    forgottenPassword(false);
                }
            });

        } else {
            // Restores the IME actions and focus chain that onCreate set up for login.
            mUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mUsername.setNextFocusForwardId(R.id.login_password);

            mActionButton.setText(getString(R.string.logindialog_login));

            password.setVisibility(View.VISIBLE);

            mForgottenButton.setText(getString(R.string.logindialog_reset_password));

            mActionButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    login(mUsername.getText().toString().trim(), mPassword.getText().toString().trim());
                }
            });

            mForgottenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (v instanceof TextView) {
                        forgottenPassword(true);
                    }
                }
            });


            // After cancelling, focus returns to the password field, which is visible again.
            mPassword.requestFocus();

        }
    }


    /**
     * In the background it asks the unregistered client to send a reset token for the typed
     * username. An empty name or any exception gives false. For example, an empty field skips the
     * request, onPostExecute shows the failure toast and forgottenPassword(false) returns to login
     * mode. On success the reset screen opens.
     */
    private void forgottenPasswordGO() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = false;

                try {
                    if (mUsername.getText() != null && !mUsername.getText().toString().isEmpty()) {
                        result = unregisteredClient.sendPasswordResetToken(mUsername.getText().toString());
                        Log.v("SendPasswordResetToken", "Successfully requested: " + result);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }

                return result;
            }

            // Runs on the UI thread. res is never null because doInBackground always returns a
            // Boolean.
            protected void onPostExecute(Boolean res) {
                if (res) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ok_request_password_reset), Toast.LENGTH_SHORT).show();

                    startResetPasswordActivity();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_request_password_reset), Toast.LENGTH_SHORT).show();
                    forgottenPassword(false);
                }

            }
        }.execute();
    }


    /**
     * Used both after a reset request succeeds and by the PIN link.
     */
    private void startResetPasswordActivity() {
        Intent resetPasswordActivityIntent = new Intent(this, ResetPasswordActivity.class);
        startActivity(resetPasswordActivityIntent);
    }

    /**
     * Unbinds the services bound in onCreate before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        LOG.info("AuthenticationActivity: onDestroy");
        mServices.doUnbindServices();
        super.onDestroy();
    }

    /**
     * Stores the typed username under a temporary key so onResume can restore it. An empty field
     * removes the key, so an old name is not brought back. commit writes synchronously before the
     * pause continues.
     */
    @Override
    protected void onPause() {
        super.onPause();

        final SharedPreferences sharedPreferences = Utils.getSharedPreferences(this);
        if (mUsername != null && mUsername.getText() != null && !mUsername.getText().toString().isEmpty()) {
            sharedPreferences.edit().putString("tvx-temp-username", mUsername.getText().toString()).commit();
        } else {
            if (sharedPreferences.contains("tvx-temp-username")) {
                sharedPreferences.edit().remove("tvx-temp-username").commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences sharedPreferences = Utils.getSharedPreferences(this);
        // This runs after onCreate; a saved name is restored only when no existing account is
        // being re-authenticated, so the locked account name from the intent is kept.
        if (!mIsUpdating && mUsername != null && sharedPreferences.contains("tvx-temp-username")) {
            mUsername.setText(sharedPreferences.getString("tvx-temp-username", ""));
        }
    }

    /**
     * Only DIALOG_CONFIRM_DELETE builds a dialog; any other id returns null. Proceed looks up the
     * account by the name currently in the username field.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        LOG.info("AuthenticationActivity 2: onCreateDialog");


        Dialog result = null;
        switch (id) {
            case DIALOG_CONFIRM_DELETE:

                result = new AlertDialog.Builder(this).setTitle(R.string.logindialog_delete).setMessage(R.string.warning_logging_out)
                        .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Account account = findAccount(mUsername.getText().toString());
                                if (account != null) {
                                    // removeAccount returns a future whose getResult blocks, so it
                                    // is waited on in the background. Any of the three caught
                                    // exceptions is logged and counts as failure.
                                    new AsyncTask<AccountManagerFuture<?>, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(AccountManagerFuture<?>... params) {
                                            try {
                                                //TODO: currently waits for logout
                                                return (Boolean) params[0].getResult();
                                            } catch (OperationCanceledException e) {
                                                LOG.error("Error when removing account", e);
                                            } catch (AuthenticatorException e) {
                                                LOG.error("Error when removing account", e);
                                            } catch (IOException e) {
                                                LOG.error("Error when removing account", e);
                                            }
                                            return false;
                                        }

                                        @SuppressWarnings("deprecation")
                                        @Override
                                        protected void onPostExecute(final Boolean result) {
                                            // On success the file cache and every shared
                                            // preference are cleared before finishing, so no data
                                            // from the removed account is left behind.
                                            if (result) {
                                                mServices.getDataService().getCache().clearFileCache(getCacheDir());

                                                final Editor preferences = Utils.getSharedPreferencesEditor(AuthenticationActivity.this);
                                                preferences.clear();
                                                preferences.commit();

                                                finish();
                                            } else {
                                                Toast.makeText(AuthenticationActivity.this, R.string.account_failed_to_delete, Toast.LENGTH_SHORT).show();
                                                LOG.error("Failed to remove account");
                                            }
                                        }
                                    }.execute(mAccountManager.removeAccount(account, null, null));
                                } else {
                                    // The dialog shows this message when no account of this type
                                    // matches the typed name exactly.
                                    Toast.makeText(AuthenticationActivity.this, R.string.account_was_not_found, Toast.LENGTH_SHORT).show();
                                    LOG.error("Unable to locate account for deletion");
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                break;
        }
        return result;
    }

    /**
     * Load account if already exists
     *
     * @param username
     * @return the account if found
     */
    private Account findAccount(final String username) {
        Account result = null;
        Account[] accounts = mAccountManager.getAccountsByType("se.phonera.androidmobile.account");
        for (Account account : accounts) {
            if (account.name.equals(username)) {
                result = account;
                break;
            }
        }
        return result;
    }

    /**
     * Controls are disabled first so that a second tap cannot start another login. With no network
     * the method shows the offline message and re-enables them. Otherwise a background task checks
     * the credentials by fetching the session and the directory. An empty username fails with the
     * credentials warning without any request being made.
     */
    private void login(final String username, final String password) {

        LOG.info("AuthenticationActivity: login");

        setEnabled(false);

        if (!Utils.hasNetworkAccess(this)) {
            mStatusMessage.setText(R.string.notification_text_offline);
            setEnabled(true);
        } else {
            mStatusMessage.setText(R.string.logging_in);
            new AsyncTask<String, Void, LoginResult>() {

                // These fields keep the credentials the task was started with, so onPostExecute
                // uses the same values that doInBackground checked, not the current text of the
                // views.
                private String mUsername;
                private String mPassword;

                @Override
                protected LoginResult doInBackground(final String... params) {
                    LoginResult result;

                    mUsername = params[0];
                    mPassword = params[1];
                    if (mUsername != null && !mUsername.isEmpty()) {
                        boolean success = false;
                        String message = "";
                        try {
                            // Both caches are cleared before the new credentials are used, so a
                            // session or directory left from an earlier login cannot make the
                            // check below succeed.
                            mServices.getDataService().getCache().resetCache();

                            mServices.getDataService().getCache().clearFileCache(getCacheDir());

                            mServices.getDataService().prepareClient(mUsername, mPassword);

                            mServices.getDataService().request(new RequestSettings(InternalApiDataService.CacheType.SESSION, true, new RequestConfig(RequestConfig.RequestParam.ALL), "session", false));

                            mServices.getDataService().request(new RequestSettings(InternalApiDataService.CacheType.DIRECTORY, true, new RequestConfig(RequestConfig.RequestParam.CONTACT), "directory", false));

                            DirectoryDTO directory = mServices.getDataService().getCache().getDirectory();
                            SessionDTO session = mServices.getDataService().getCache().getSession();
                            // Login counts as successful only if both objects are in the cache
                            // after the requests. For example, a session with no directory gives
                            // success false with an empty message, and onPostExecute then shows
                            // the credentials warning.
                            success = directory != null && session != null;

                        } catch(ServiceUnavailableException e) {
                            // A service-unavailable error gets its own message; every other
                            // exception is logged and gets the generic error message.
                            success = false;
                            message = getString(R.string.service_unavailable_error_msg);
                        } catch (Exception ex) {
                            LOG.error("Got exception while logging in", ex);
                            success = false;
                            message = getString(R.string.service_unknown_error_msg);
                        }



                        result = new LoginResult(success, message);
                    } else {
                        result = new LoginResult(false, getString(R.string.warning_credentials));
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final LoginResult loginResult) {

                    LOG.debug("AuthenticationActivity: in onPostExecute");

                    // runs on the UI thread
                    if (loginResult.isSuccess()) {
                        // A new account is created only when none with this name exists yet.
                        // Re-authenticating an existing account stores the new password and
                        // refreshes the stored preferences and the returned result.
                        Account account = findAccount(mUsername);
                        if (account == null) {
                            LOG.info("AuthenticationActivity account == null");
                            boolean synchronizeAccountContacts = false;

                            // Passes false so that contact sync is off for the new account.
                            AuthenticationService.createAccount(AuthenticationActivity.this, mUsername,
                                    mPassword, synchronizeAccountContacts);
                        } else {
                            mAccountManager.setPassword(account, mPassword);
                        }
                        // Saves the signed-in username and the key taken from the cached session;
                        // the session is known to be non-null here because success required it.
                        final Editor editor = Utils.getSharedPreferencesEditor(AuthenticationActivity.this);
                        editor.putString("tvx-username", mUsername);
                        //TODO: make sure that this is the proper key
                        editor.putString("tvx-logged-in-user-key", mServices.getDataService().getCache().getSession().getExtension().getKey().getKey());
                        editor.commit();

                        // The bundle carries the account name and type, the password as auth
                        // token, a flag and, under KEY_INTENT, an intent that starts
                        // StartupActivity in a new task. It is given to both
                        // setAccountAuthenticatorResult and setResult before finish.
                        final Intent intent = new Intent();
                        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
                        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "se.phonera.androidmobile.account");
                        intent.putExtra(AccountManager.KEY_AUTHTOKEN, mPassword);
                        intent.putExtra("se.phonera.androidmobile.AUTH", true);


                        final Intent startApplication = new Intent(AuthenticationActivity.this, StartupActivity.class);
                        startApplication.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(AccountManager.KEY_INTENT, startApplication);

                        AuthenticationActivity.this.setAccountAuthenticatorResult(intent.getExtras());

                        setResult(RESULT_OK, intent);

                        setEnabled(true);

                        finish();
                    } else {
                        // Falls back to the credentials warning when the task gave no message,
                        // which is the case after the cache check above fails.
                        if(loginResult.getMessage() != null && !loginResult.getMessage().isEmpty())
                            mStatusMessage.setText(loginResult.getMessage());
                        else
                            mStatusMessage.setText(R.string.warning_credentials);
                        setEnabled(true);
                    }
                }
            }.execute(username, password);
        }
    }

    /**
     * Builds the help text as HTML from string resources, with bold parts and a line break, and
     * shows it. Otherwise the view is collapsed with GONE.
     */
    private void showInfo(boolean show) {
        if (show) {
            mLoginUsernameInfo.setVisibility(View.VISIBLE);
            mLoginUsernameInfo.setText(Html.fromHtml("<b>" + getString(R.string.login_username_help_text_free_user) + "</b></b> " +
                    getString(R.string.login_username_help_text_selected_email_address) +
                    "<br/>" + getString(R.string.login_username_help_text_if) + " <b>" + getString(R.string.login_username_help_text_telephony_customer) + "</b> " +
                    getString(R.string.login_username_help_text_selected_phone_number)));
        } else {
            mLoginUsernameInfo.setVisibility(View.GONE);
        }
    }

    /**
     * In update mode the username field stays disabled whatever enabled is, so the account name
     * cannot be changed.
     */
    private void setEnabled(final boolean enabled) {
        mActionButton.setEnabled(enabled);
        mUsername.setEnabled(!mIsUpdating ? enabled : false);
        mPassword.setEnabled(enabled);
        mForgottenButton.setEnabled(enabled);
        mPinButton.setEnabled(enabled);
    }

}
