/*
 * Stand-in for the part of Android's account manager service that Robolectric leaves out: addAccount and
 * updateCredentials go to the app's own authenticator (the service declared for android.accounts.AccountAuthenticator
 * in the manifest), and an intent it answers with is started from the calling activity, as on a device.
 * The account store itself stays Robolectric's.
 */
package stubs.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

	private interface Call {
		void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
	}

	@Implementation
	protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
			final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		// The options reach the authenticator as given, or empty when null; Android's account
		// manager also adds the caller's package name to them.
		return authenticate(activity, callback, handler, (authenticator, response) ->
				authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options));
	}

	@Implementation
	protected AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType, final Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		return authenticate(activity, callback, handler, (authenticator, response) ->
				authenticator.updateCredentials(response, account, authTokenType, options == null ? new Bundle() : options));
	}

	private AccountManagerFuture<Bundle> authenticate(final Activity activity, final AccountManagerCallback<Bundle> callback, Handler handler, Call call) {
		final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
		final Future future = new Future();
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
				if (intent != null && activity != null) {
					// As on a device: the authenticator's screen is started and the answer comes when it finishes.
					target.post(() -> activity.startActivity(intent));
					return;
				}
				finish(result, null);
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				finish(null, errorCode == AccountManager.ERROR_CODE_CANCELED
						? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
			}

			private void finish(Bundle result, Exception error) {
				future.set(result, error);
				if (callback != null)
					target.post(() -> callback.run(future));
			}
		};
		try {
			call.run(IAccountAuthenticator.Stub.asInterface(bindAuthenticator()), response);
		} catch (RemoteException e) {
			future.set(null, new AuthenticatorException(e));
		}
		return future;
	}

	/** Binds the app's authenticator service, found the way the system finds it: by its intent filter. */
	private static IBinder bindAuthenticator() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty())
			throw new IllegalStateException("No authenticator service declared");
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
			// A new instance of the service is created on every call, where Android binds the one
			// service that is running.
			Service service = Robolectric.buildService(type, intent).create().get();
			return service.onBind(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class Future implements AccountManagerFuture<Bundle> {
		private Bundle mResult;
		private Exception mError;
		private boolean mDone;

		synchronized void set(Bundle result, Exception error) {
			mResult = result;
			mError = error;
			mDone = true;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling does nothing in this stub and reports false, where Android's future can
			// be cancelled.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public synchronized boolean isDone() {
			return mDone;
		}

		@Override
		public synchronized Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
			// This stub throws when no answer has come yet, where Android's getResult blocks until
			// it comes.
			if (!mDone)
				throw new IllegalStateException("The authenticator has not answered yet");
			if (mError instanceof OperationCanceledException)
				throw (OperationCanceledException) mError;
			if (mError instanceof AuthenticatorException)
				throw (AuthenticatorException) mError;
			return mResult;
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
			// The timeout is ignored here; Android's version waits at most that long and then
			// throws OperationCanceledException.
			return getResult();
		}
	}
}
