package se.valtatix.android.otg.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects ContentProviderOperations for the contacts provider and applies them in one batch.
 * Back references taken from size() are indexes into the current batch, so they are only valid
 * until the next execute.
 */
public final class BatchOperation
{
	private static final Logger LOG = LoggerFactory.getLogger(BatchOperation.class);

	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchOperation(final Context context, final ContentResolver resolver) {
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
	}

	/**
	 * The size before an add is that operation's index for back references. For example, with 3
	 * queued, the next one added is index 3.
	 */
	public int size() {
		return mOperations.size();
	}

	public void add(final ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies the collected operations and empties the batch, also when applying fails. A failure
	 * is logged and the batch is dropped, since callers go on with the next contacts.
	 */
	public void execute() {
		// An empty batch never reaches the provider.
		if (mOperations.size() == 0) {
			return;
		}
		try {
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
		}
		catch (final OperationApplicationException e) {
			LOG.error("Storing contacts failed", e);
		}
		catch (final RemoteException e) {
			LOG.error("Storing contacts failed", e);
		}
		finally {
			// Cleared even on failure, so indexes restart at zero and a failed batch is never
			// retried.
			mOperations.clear();
		}
	}
}
