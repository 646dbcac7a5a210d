/*
 * Uploads a picked content URI as an attachment through the activity's data service, and finds or
 * stores downloaded attachment files on device storage. addAttachment runs an AsyncTask:
 * onPreExecute shows a non-cancelable progress dialog and notifies the listener, doInBackground
 * names the file, compresses non-GIF images and uploads through a progress-reporting
 * ValtatixInputStream, and onPostExecute closes the dialog and reports the result. For downloads,
 * createAttachmentFile prefers the mounted external public directory and falls back to the cache
 * directory. storeInputStreamToFile fills that file through writeInputStreamToFile, and
 * getStoredDownloadedFile searches the same two places in the same order.
 */
package se.valtatix.android.otg.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ValtatixInputStream;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.api.internal.dto.AttachmentDTO;

public class AttachmentUtil {

	private static final Logger LOG = LoggerFactory.getLogger(AttachmentUtil.class);

	/**
	 * startFetchingAttachment is called on the UI thread before background work begins;
	 * finishedFetchingAttachment follows with success true only when a non-null DTO came back.
	 */
	public interface AttachmentListener {
		public void finishedFetchingAttachment(boolean success, AttachmentDTO attachment);
		public void startFetchingAttachment();
	}


	/**
	 * Returns at once; only the first URI given to execute is used, and the listener hears the
	 * outcome later from onPostExecute.
	 */
	public static void addAttachment(final ValtatixActivity activity, Uri data, final AttachmentListener attachmentListener) {
		new AsyncTask<Uri, Void, AttachmentDTO>() {
			// Created in onPreExecute, resized and advanced from the worker thread in
			// doInBackground, and cancelled in onPostExecute.
			ProgressDialog progressDialog = null;
			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(activity.getString(R.string.adding_attachment));
				progressDialog.setMessage(activity.getString(R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
				attachmentListener.startFetchingAttachment();
				super.onPreExecute();
			}
			@Override
			protected AttachmentDTO doInBackground(Uri... data) {

				// The data service may not be bound yet; wait briefly and retry once
				InternalApiDataService mDataService = activity.getDataService();
				if (mDataService==null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mDataService = activity.getDataService();
					// A null return here reaches the listener as finishedFetchingAttachment(false,
					// null).
					if (mDataService==null){
						return null;
					}
				}

				if (mDataService!=null) {
					try {

						// Null when the MediaStore query fails; used only to derive a fallback
						// extension.
						java.io.File f = getRealPathFromURI(activity, data[0]);

						// The upload name is a timestamp from DateFormatHelper plus the extension
						// chosen below.
						String fileName = DateFormatHelper.formatDateToyyMMdd_HHmm(System.currentTimeMillis());
						String dataType = activity.getContentResolver().getType(data[0]);
						String ext = "";

						// Only PNG, JPG/JPEG and GIF MIME types map to an extension; any other
						// type leaves ext empty for the fallbacks below.
						if (dataType!=null) {
							if (dataType.equals("image/png")) {
								ext = ".png";
							} else if (dataType.equals("image/jpg") || dataType.equals("image/jpeg")) {
								ext = ".jpg";
							} else if (dataType.equals("image/gif") || dataType.equals("image/gif")) {
								// Gifs are not scaled down, they are sent in their complete size
								ext=".gif";
							}
						}

						long fileSize=-1L;
						if(f!=null){
							// Takes everything from the first dot of the on-disk name, so
							// "clip.backup.mp4" yields ".backup.mp4".
							if (ext.isEmpty()) {
								java.io.File tmpF = getRealPathFromURI(activity, data[0]);
								String tmpFName = tmpF.getName();
								if (tmpFName != null && !tmpFName.isEmpty() && tmpFName.contains(".")) {
									ext = ext + tmpFName.substring(tmpFName.indexOf("."));
								}
							}

							fileSize = f.length();
						} else {
							// With no known type and no on-disk path the name defaults to ".jpg",
							// which routes the content through image compression.
							if(ext.isEmpty()){
								ext = ".jpg";
							}
						}

						fileName = fileName + ext;

						InputStream is=null;
						long availableSize=-1l;

						// PNG and JPEG names are rescaled by ImageHelperUtils into memory; a null
						// result aborts the upload, while GIFs and non-images are streamed
						// unchanged.
						if(!ext.contains(".gif") && isImage(fileName)) {
							// Compress it

							byte[] imageInBytes = ImageHelperUtils.scaleImageToByteArray(activity, data[0], 2048, 80);

							if(imageInBytes == null){
								return null;
							}

							// For compressed images the size is exact; for a raw stream
							// available() may be only an estimate, so the bar's maximum can differ
							// from the bytes actually sent.
							availableSize = imageInBytes.length;
							is = new ByteArrayInputStream(imageInBytes);

						} else {
							is = activity.getContentResolver().openInputStream(data[0]);
							availableSize = is.available();
						}

						progressDialog.setMax((int) availableSize);

						ValtatixInputStream valtatixInputStream = new ValtatixInputStream(is);

						// Each progress value reported by ValtatixInputStream moves the dialog
						// bar.
						valtatixInputStream.addProgressListener(new ProgressListener() {
							@Override
							public void publishProgress(int bytesTransferred) {
								Log.e("Progress", "Progress: " + bytesTransferred +" total: " + progressDialog.getMax() );
								progressDialog.setProgress(bytesTransferred);
							}
						});

						Log.e("attachment", "FileName: " + fileName +" is isNull?" + (is == null));

						// The upload runs synchronously on this worker thread; the returned DTO
						// becomes the task result.
						return mDataService.addAttachment(fileName, valtatixInputStream);
					} catch (FileNotFoundException fnfe) {
						LOG.error("Attachment could not find file");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(AttachmentDTO result) {

				// The dialog is dismissed before the listener runs, so the listener never sees it
				// still showing.
				progressDialog.cancel();

				attachmentListener.finishedFetchingAttachment(result!=null, result);
				super.onPostExecute(result);
			}
		}.execute(data);

	}
	/**
	 * Any failure, such as a null cursor, a missing DATA column, an empty result or a null path,
	 * yields null; the cursor is closed in every case.
	 */
	public static File getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String realPath = cursor.getString(column_index);
			File file = new File(realPath);
			return file;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The match is case-insensitive, so "A.JPG" is true; GIF counts as an image, which is why
	 * addAttachment tests for ".gif" separately.
	 */
	public static boolean isImage(String filename){
		return filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg")
				|| filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif");
	}

	public static boolean isGifImage(String filename){
		return filename.toLowerCase().endsWith(".gif");
	}

	/**
	 * In writeInputStreamToFile the value passed is the running total of bytes written so far.
	 */
	public interface ProgressListener {
		public void publishProgress(int bytesTransferred);
	}

	/**
	 * The inputstream is closed in this method
	 *
	 * @param in
	 * @param file
	 */
	private static void writeInputStreamToFile(InputStream in, File file, ProgressListener progressListener) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			int totalBytesRead = 0;
			// Copies in 1024-byte chunks until read returns zero or less; 2500 bytes report 1024,
			// 2048, then 2500.
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
				totalBytesRead += len;

				if(progressListener!=null) {
					progressListener.publishProgress(totalBytesRead);
				}
			}
			out.flush();

		} catch (Exception ex) {
			LOG.error("Failed writing inputstream to file");
			// Deleting the partial file lets storeInputStreamToFile detect failure through
			// exists().
			file.delete();
		} finally {
			if (out!=null) {
				try {
					out.close();
				} catch (IOException e) {
					LOG.error("Failed closing output stream in writeInputStreamToFile");
				}
			}
			if (in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.error("Failed closing input stream in writeInputStreamToFile");
				}
			}
		}
	}

	/**
	 * Checks if we have downloaded an attachement earlier
	 * @return the previously downloaded/stored file or null
	 */
	public static File getStoredDownloadedFile(Context context, String environmentType, String subFolder, String fileName) {
		// Check if the downloaded attachment is already stored, and if it is, use it as base
		File file = null;
		// The external candidate is the public directory for environmentType, then subFolder, then
		// fileName, checked only while storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File root = new File(Environment.getExternalStoragePublicDirectory(environmentType),subFolder);
			file = new File(root,fileName);
		}

		// External one not found, check the internal
		if (file==null || !file.exists()) {
			// Reached when external storage is unmounted or holds no such file; the
			// cache-directory path is tried next.
			LOG.debug("Path to internal storage: " + context.getCacheDir());
			File root = new File(context.getCacheDir(),subFolder);
			file = new File(root,fileName);
		}

		// If we did not have a stored file in internal neither in external storage dir return null
		if (!file.exists()) {
			file=null;
		}

		return file;
	}

	/**
	 * Stores downloaded bytes (from inputstream) to a file on disk. Prefers external to internal
	 * @param context
	 * @param inputStream
	 * @param environmentType
	 * @param subFolder
	 * @param fileName
	 * @return The stored file, or null if it failed
	 */
	public static File storeInputStreamToFile(Context context, InputStream inputStream, String environmentType, String subFolder, String fileName, AttachmentUtil.ProgressListener progressListener) {
		// createAttachmentFile has already created an empty file, so a later exists() check is
		// false only if writing failed and deleted it.
		File f = createAttachmentFile(context, environmentType, subFolder, fileName);

		// canWrite is false when the file could not be created, so the stream is never read in
		// that case.
		if (f.canWrite()) {
			writeInputStreamToFile(inputStream, f, progressListener);
			if (f.exists()) {
				LOG.debug("Storing attachment to: " + f.getAbsolutePath() + "Uri: " + Uri.fromFile(f));
			} else {
				f = null;
			}
		} else {
			LOG.error("Downloaded File already exists: " + f.exists() + " canWrite: " + f.canWrite() );
			f = null;
		}

		return f;
	}


	/**
	 * @param context
	 * @param environmentType e.g. Environment.DIRECTORY_DOWNLOADS
	 * @param subFolder Folder in environmentType dir
	 * @param fileName filename
	 * @return Will always return a file reference (prefers external storage)
	 */
	public static File createAttachmentFile(Context context, String environmentType, String subFolder, String fileName) {
		// Try first to get external file ref, if not return internal ref.
		File file=null;
		LOG.debug("Environment.getExternalStorageState: " + Environment.getExternalStorageState());
		// createNewFile leaves an existing file in place, so a repeated name reuses it and
		// FileOutputStream overwrites it; an IOException switches to the cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File root = new File(Environment.getExternalStoragePublicDirectory(environmentType),subFolder);
			root.mkdirs();
			file = new File(root,fileName);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}
		// External one not found, return internal
		if(file==null){
			File root = new File(context.getCacheDir(),subFolder);
			root.mkdirs();
			file = new File(root,fileName);
			// A failure here is only printed, so the returned reference may name a file that does
			// not exist.
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
