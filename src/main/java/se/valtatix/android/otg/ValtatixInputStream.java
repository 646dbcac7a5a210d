/*
 * Buffers an input stream and keeps a running count of bytes returned by both read overrides,
 * passing the new total to every registered progress listener after each read that is not end of
 * stream.
 */
package se.valtatix.android.otg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import se.valtatix.android.otg.utils.AttachmentUtil;

public class ValtatixInputStream extends BufferedInputStream {
	
	/**
	 * Cumulative count, so reads of 3 and then 5 bytes publish 3 and then 8.
	 */
	private int mBytesRead = 0;
	private CopyOnWriteArrayList<AttachmentUtil.ProgressListener> mListeners = new CopyOnWriteArrayList<AttachmentUtil.ProgressListener>();

	public ValtatixInputStream(InputStream in) {
		super(in);
	}
	
	@Override
	public synchronized int read() throws IOException {
		final int byteRead = super.read();
		if(byteRead!=-1) {
			mBytesRead++;
			publishProgress(mBytesRead);
		}
		return byteRead;
	}
	
	@Override
	public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		final int bytesRead = super.read(buffer, byteOffset, byteCount);
		// End of stream (-1) leaves the count unchanged and notifies no one.
		if(bytesRead!=-1) {
			mBytesRead += bytesRead;
			publishProgress(mBytesRead);
		}
		return bytesRead;
	}
	
	public int getBytesRead() {
		return mBytesRead;
	}
	
	private void publishProgress(int progress) {
		if(mListeners!=null && !mListeners.isEmpty()) {
			for (AttachmentUtil.ProgressListener listener : mListeners) {
				listener.publishProgress(progress);
			}
		}
	}
	
	public void addProgressListener(AttachmentUtil.ProgressListener progressCallback) {
		// Duplicates are skipped, so each listener gets each update once.
		if (!mListeners.contains(progressCallback)) {
			mListeners.add(progressCallback);
		}
	}

}
