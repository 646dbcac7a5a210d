package se.valtatix.android.otg.softphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.sip.SipProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores instances of SipProfile so that they can be reused.
 */
@TargetApi(9)
final class SipProfileDatabase
{
	/**
	 * This preferences file only indexes profile URIs; the values are ignored and the profiles
	 * themselves live in the sipprofile directory.
	 */
	private static final String PREFERENCES_SIP_PROFILE_DATABASE = "se.telvox.android.otg.sip.profile.database";
	private static final Logger LOG = LoggerFactory.getLogger(SipProfileDatabase.class);

	private final Context mContext;
	private SharedPreferences mSharedPreferences;
	private final File mDirectory;

	public SipProfileDatabase(Context context)
	{
		// The directory is created once here. If mkdir fails, each later save fails and returns
		// false instead of throwing.
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_SIP_PROFILE_DATABASE, Context.MODE_PRIVATE);
		mContext = context;
		mDirectory = new File(mContext.getFilesDir(), "sipprofile");
		if (!mDirectory.exists()) {
			if (!mDirectory.mkdir()) {
				LOG.error("Failed to create directory for storing SIP profiles");
			}
		}
	}

	/**
	 * Saves a profile for later use
	 * 
	 * @param sipProfile
	 * @return true if successfully saved, false otherwise
	 */
	public boolean saveProfile(SipProfile sipProfile)
	{
		// Serialize the object
		if (serializeProfile(mDirectory, sipProfile)) {
			// Save a reference to the object
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The key is written only after the file is written, so a listed URI always had a file
			// at the time it was saved.
			editor.putString(sipProfile.getUriString(), "set");
			return editor.commit();
		}

		return false;
	}

	/**
	 * Removes a saved profile (if there's any) with the specified SIP Uri string
	 * 
	 * @param sipUriString
	 *            a SIP Uri string, e.g. user@example.com
	 * @return true if successfully removed, false otherwise
	 */
	public boolean removeProfile(String sipUriString)
	{
		// The key is removed even if deleting the file fails, including when there was no file.
		// The result reflects only the preferences commit.
		if (!removeProfileFile(mDirectory, sipUriString)) {
			LOG.error("Failed to remove SIP profile file");
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(sipUriString);
		return editor.commit();
	}

	/**
	 * Lists the saved SIP profile ids (SIP Uri strings)
	 * 
	 * @return the list of profile ids
	 */
	public List<String> listProfiles()
	{
		// This is a copy, so callers may change it without touching the stored keys. It is empty
		// when nothing has been saved.
		return new ArrayList<String>(mSharedPreferences.getAll().keySet());
	}

	/**
	 * Fetches a SIP profile (if there's any) with the specified SIP Uri string
	 * 
	 * @param sipUriString
	 *            a SIP Uri string, e.g. user@example.com
	 * @return the SIP profile or null if none could be found
	 */
	public SipProfile getProfile(String sipUriString)
	{
		return deserializeProfile(mDirectory, sipUriString);
	}

	private static boolean removeProfileFile(File directory, String sipUriString)
	{
		File sipProfileFile = new File(directory, sipUriString + ".sp");
		return sipProfileFile.delete();

	}

	/**
	 * Both helpers are static synchronized, so reads and writes are serialized across all
	 * instances in the process. Any existing file for the same URI is overwritten.
	 */
	private static synchronized boolean serializeProfile(File directory, SipProfile sipProfile)
	{
		final File sipProfileFile = new File(directory, sipProfile.getUriString() + ".sp");
		FileOutputStream fout = null;
		ObjectOutputStream oout = null;
		boolean ok = false;
		try {
			fout = new FileOutputStream(sipProfileFile);
			oout = new ObjectOutputStream(fout);
			oout.writeObject(sipProfile);
			oout.flush();
			ok = true;
		} catch (IOException e) {
			LOG.error("Failed to write SIP profile", e);
		} finally {
			if (oout != null) {
				try {
					oout.close();
				} catch (IOException e) {
					LOG.error("Failed to close object output stream", e);
				}
			}
		}
		return ok;
	}

	private static synchronized SipProfile deserializeProfile(File directory, String sipUriString)
	{
		// A missing or unreadable file is logged and returns null rather than throwing.
		final File sipProfileFile = new File(directory, sipUriString + ".sp");
		SipProfile profile = null;
		FileInputStream fin = null;
		ObjectInputStream oin = null;
		try {
			fin = new FileInputStream(sipProfileFile);
			oin = new ObjectInputStream(fin);
			profile = (SipProfile) oin.readObject();
		} catch (StreamCorruptedException e) {
			LOG.error("Error writing SIP profile (1)", e);
		} catch (IOException e) {
			LOG.error("Error writing SIP profile (2)", e);
		} catch (ClassNotFoundException e) {
			LOG.error("Error writing SIP profile (3)", e);
		} finally {
			if (oin != null) {
				try {
					oin.close();
				} catch (IOException e) {
					LOG.error("Failed to close object input stream", e);
				}
			}
		}

		return profile;
	}
}
