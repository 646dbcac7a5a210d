/* Stand-in for android.net.sip.SipProfile (android.net.sip is not in the SDK 35 android-all jar): a SIP account,
 * built from a "sip:user@host[:port]" URI or a user name and domain, and serializable so it can be stored. */
package android.net.sip;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Keeps every builder setting, but only the URI and outbound proxy can be read back, and it is not
 * Parcelable, whereas the platform class is and has getters such as getUserName, getSipDomain,
 * getPort and getProtocol.
 */
public class SipProfile implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_PORT = 5060;

	private String mUserName;
	private String mDomain;
	private int mPort = DEFAULT_PORT;
	private String mProtocol = "UDP";
	private String mPassword;
	private String mProxyAddress;
	private String mDisplayName;
	private String mProfileName;
	private boolean mAutoRegistration = true;

	private SipProfile() {
	}

	/** The profile's URI, "sip:user@domain", with ":port" when the port is not the default 5060. */
	public String getUriString() {
		return "sip:" + mUserName + "@" + mDomain + (mPort != DEFAULT_PORT ? ":" + mPort : "");
	}

	/** The outbound proxy set on the builder, or null. */
	public String getProxyAddress() {
		return mProxyAddress;
	}

	@Override
	public String toString() {
		return getUriString();
	}

	public static class Builder {

		private final SipProfile mProfile = new SipProfile();

		public Builder(String uriString) throws ParseException {
			// A string without "sip:" is refused here, whereas the platform Builder puts that
			// prefix in front.
			if (!uriString.startsWith("sip:")) {
				throw new ParseException("Not a SIP URI: " + uriString, 0);
			}
			int at = uriString.indexOf('@');
			if (at < 0) {
				throw new ParseException("No user@host in SIP URI: " + uriString, 4);
			}
			String user = uriString.substring(4, at);
			String host = uriString.substring(at + 1);
			int colon = host.lastIndexOf(':');
			if (colon > host.lastIndexOf(']')) {
				try {
					setPort(Integer.parseInt(host.substring(colon + 1)));
				} catch (IllegalArgumentException e) {
					throw new ParseException("Bad port in SIP URI: " + uriString, at + 1 + colon + 1);
				}
				host = host.substring(0, colon);
			}
			if (user.isEmpty() || host.isEmpty() || !user.matches("[^\\s@:;]+") || !host.matches("[^\\s@/;]+")) {
				throw new ParseException("Bad user or host in SIP URI: " + uriString, 4);
			}
			mProfile.mUserName = user;
			mProfile.mDomain = host;
		}

		public Builder(String username, String serverDomain) throws ParseException {
			this("sip:" + username + "@" + serverDomain);
		}

		public Builder setPassword(String password) {
			mProfile.mPassword = password;
			return this;
		}

		public Builder setPort(int port) {
			if (port < 1 || port > 65535) {
				throw new IllegalArgumentException("Bad port: " + port);
			}
			mProfile.mPort = port;
			return this;
		}

		public Builder setProtocol(String protocol) {
			String upper = protocol.toUpperCase(java.util.Locale.ROOT);
			if (!upper.equals("UDP") && !upper.equals("TCP")) {
				throw new IllegalArgumentException("Unsupported protocol: " + protocol);
			}
			mProfile.mProtocol = upper;
			return this;
		}

		public Builder setAutoRegistration(boolean flag) {
			mProfile.mAutoRegistration = flag;
			return this;
		}

		public Builder setOutboundProxy(String outboundProxy) {
			mProfile.mProxyAddress = outboundProxy;
			return this;
		}

		public Builder setDisplayName(String displayName) {
			mProfile.mDisplayName = displayName;
			return this;
		}

		public Builder setProfileName(String name) {
			mProfile.mProfileName = name;
			return this;
		}

		public SipProfile build() {
			return mProfile;
		}
	}
}
