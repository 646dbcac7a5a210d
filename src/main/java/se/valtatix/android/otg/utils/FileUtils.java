/*
 * Reads and writes raw byte files, temporary cache files and Java-serialized objects, and deletes
 * files in the app's files directory by name substring. I/O failures are mostly logged rather than
 * thrown, so results can be null or hold partial data. The per-cache-type serialize and
 * deserialize methods map each CacheType to one cached File, and lock on that enum constant so a
 * read and a write for the same type never overlap.
 */
package se.valtatix.android.otg.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.account.InternalApiDataService;

public class FileUtils
{
	private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Synchronized on the class together with getFileData, so a read never interleaves with a
	 * write made through these two methods. Returns the File even when creating or writing it
	 * failed, so callers cannot tell success from the return value.
	 */
	public static synchronized File storeFileData(File aDirectory, String aName, byte[] aFileData)
	{
		try
		{
			LOG.debug("Storing file data for: " + aName + " in " + aDirectory.getCanonicalPath().toString());
		}
		catch (IOException e)
		{
			LOG.error("Error storing file data for: " + aName, e);
		}

		boolean fileAvailable = false;

		FileOutputStream os = null;
		File newFile = new File(aDirectory, aName);
		if (!newFile.exists())
		{
			try
			{
				fileAvailable = newFile.createNewFile();
			}
			catch (IOException e)
			{
				LOG.error("Error creating file with name: " + aName, e);
			}
		}
		else
		{
			fileAvailable = true;
		}

		if (fileAvailable && newFile.canWrite())
		{
			try
			{
				// Opening without append truncates an existing file, so the new bytes replace its
				// old content.
				os = new FileOutputStream(newFile);
				os.write(aFileData);
				os.flush();
				os.close();
			}
			catch (FileNotFoundException e)
			{
				LOG.error("Error opening file with name: " + aName, e);
			}
			catch (IOException e)
			{
				LOG.error("Error writing file with name: " + aName, e);
			}
		}

		return newFile;
	}

	/**
	 * Returns null when the file does not exist or could not be opened. If a read fails part way,
	 * the bytes copied so far are still returned.
	 */
	public static synchronized byte[] getFileData(File aDirectory, String aName)
	{
		File newFile = new File(aDirectory, aName);
		if (newFile.exists())
		{
			ByteArrayOutputStream buffer = null;
			FileInputStream fi = null;

			try
			{
				fi = new FileInputStream(newFile);
				buffer = new ByteArrayOutputStream();
				byte[] copyBuffer = new byte[BUFFER_SIZE];
				int read;

				while ((read = fi.read(copyBuffer)) != -1)
					buffer.write(copyBuffer, 0, (read));
			}
			catch (IOException e)
			{
				LOG.error("Error reading file with name: " + aName, e);
			}
			finally
			{

				if (fi != null)
					try
					{
						fi.close();
					}
					catch (IOException e)
					{
						LOG.error("Error closing file with name: " + aName, e);
					}
			}

			byte[] data = null;

			if (buffer != null)
				data = buffer.toByteArray();
			return data;

		}
		return null;
	}

	/**
	 * Deletes all files in the files dir whose name contains the given
	 * filter, or all files if the filter is null.
	 *
	 * @param context The Application Context
	 * @param filter Substring of the file names to delete, or null
	 */
	public static void deleteFiles(Context context, String filter)
	{
		// A null filter deletes every file listed; the result of each delete is ignored.
		if (context.getFilesDir().isDirectory())
			for (File f : context.getFilesDir().listFiles())
				if (f != null)
				{
					String fileName = f.getName();
					if (filter == null || fileName.contains(filter))
						f.delete();
				}

	}

	public static void deleteCachedImages(Context context)
	{
		// Deletes every entry whose name contains this substring.
		deleteFiles(context, "ontact");
	}

	public static void deleteCachedChatMessages(Context context)
	{
		deleteFiles(context, "hat");
	}

	/**
	 * Stores file byte data in disk files named with given file name and file
	 * type and returns a reference to the created file.
	 *
	 * @param aDirectory The application cache directory
	 * @param aName The file name
	 * @param aType The file type (suffix)
	 * @param aFileData The data to store.
	 * @return The file reference to created file - or null if no file was
	 * created due to error.
	 */
	public static File storeCachedFile(File aDirectory, String aName, String aType, byte[] aFileData)
	{
		FileOutputStream os = null;
		File newFile = null;

		try
		{
			// createTempFile adds a generated part between name and suffix, so repeated calls
			// never reuse a file. It rejects a prefix shorter than three characters with an
			// unchecked exception that is not caught here.
			newFile = File.createTempFile(aName, aType, aDirectory);
			newFile.deleteOnExit();
			try
			{
				os = new FileOutputStream(newFile);
				os.write(aFileData);
				os.flush();
				os.close();
			}
			catch (FileNotFoundException e)
			{
				LOG.error("Error could not find file with name: " + aName, e);
			}
			catch (IOException e)
			{
				LOG.error("Error writing to file with name: " + aName, e);
			}
		}
		catch (IOException e)
		{
			LOG.error("Error writing to file with name: " + aName, e);
		}

		// Null only when the temp file itself could not be created; a failed write still returns
		// the file.
		return newFile;
	}

	public static void writeObjectToFile(File aFile, Object aObject) throws IOException
	{
		// Closing the object stream in finally also closes the buffered and file streams beneath
		// it; opening with append false discards earlier content.
		FileOutputStream fos = new FileOutputStream(aFile, false);
		BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		try
		{
			oos.writeObject(aObject);
			oos.flush();
		}
		finally
		{
			oos.close();
		}
	}

	/**
	 * Reads only the first object in the file; a missing file throws FileNotFoundException from
	 * the constructor before the try.
	 */
	public static Object readObjectFromFile(File aFile) throws IOException,
			ClassNotFoundException
	{
		FileInputStream fis = new FileInputStream(aFile);
		BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
		ObjectInputStream ois = new ObjectInputStream(bis);
		try
		{
			Object o = ois.readObject();
			return o;
		}
		finally
		{
			ois.close();
		}
	}

	/**
	 * Caches one File per cache type. The directory passed on the first getFile call for a type is
	 * the one kept, and later calls get that same File back even if they pass another directory.
	 */
	private static final Map<InternalApiDataService.CacheType, File> FILES = new HashMap<>(InternalApiDataService.CacheType.values().length);

	public static File getFile(File aCacheDir, InternalApiDataService.CacheType aCacheType)
	{
		// The lock is the enum constant itself, shared by serialize and deserialize for that type;
		// re-entering it from those callers is allowed.
		synchronized (aCacheType)
		{
			if (!FILES.containsKey(aCacheType))
				FILES.put(aCacheType, new File(aCacheDir, aCacheType.getFilename()));
			return FILES.get(aCacheType);
		}
	}

	public static void serialize(File aCacheDir, InternalApiDataService.CacheType aCacheType, Object aObject) throws IOException
	{
		synchronized (aCacheType)
		{
			File file = getFile(aCacheDir, aCacheType);
			writeObjectToFile(file, aObject);
		}
	}

	public static Object deserialize(File aCacheDir, InternalApiDataService.CacheType aCacheType) throws IOException, ClassNotFoundException
	{
		LOG.debug("Deserialize: deserializing start:" + System.currentTimeMillis());

		Object o = null;
		try
		{
			synchronized (aCacheType)
			{
				// A missing cache file throws FileNotFoundException, which the IOException branch
				// turns into a null return.
				File file = getFile(aCacheDir, aCacheType);
				o = readObjectFromFile(file);
			}
		}
		catch (InvalidClassException e)
		{
			// InvalidClassException is a subclass of IOException and must be caught first to get
			// its own message; ClassNotFoundException is not caught and reaches the caller.
			LOG.error("Cache " + aCacheType + " class was changed, returning null", e);
		}
		catch (IOException ioException)
		{
			LOG.error("Cache " + aCacheType + " failed loading class, returning null", ioException);
		}

		LOG.debug("Deserialize: deserializing end:" + System.currentTimeMillis());

		return o;
	}
}
