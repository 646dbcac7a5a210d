package se.valtatix.android.otg.softphone;

/**
 * The cleartext SIP account a softphone profile is set up with: username, password and the
 * server (FQDN) to register at.
 */
public final class SIPCredentials
{
	private final String mUsername;
	private final String mPassword;
	private final String mServerFQDN;

	/**
	 * Values are stored as given without checks. There are no setters, so an instance never
	 * changes.
	 */
	public SIPCredentials(String username, String password, String serverFQDN)
	{
		mUsername = username;
		mPassword = password;
		mServerFQDN = serverFQDN;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String getServerFQDN()
	{
		return mServerFQDN;
	}
}
