/*
 * Chat notice that a user joined a session, identified by a chat-user key plus the deprecated
 * extension key and number. Its data adds those three keys after the session key from the base
 * class.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ChatAddUserNotice extends AbstractChatNotice {

	@Deprecated
	private static final String EXTENSION_KEY = "extensionKey";
	@Deprecated
	private static final String NUMBER = "number";
	private static final String CHATUSER_KEY = "chatuserKey";
	
	@Deprecated
	private final String mExtensionKey;
	@Deprecated
	private final String mNumber;
	private final String mChatuserKey;
	
	ChatAddUserNotice(JSONObject data) throws JSONException {
		super(data);
		// The deprecated keys are optional here and become empty strings when absent. Parsed
		// instances therefore never hold null for them, and the public constructor's null check,
		// reached again through clone, passes. Only the chat-user key is required.
		mExtensionKey = data.optString(EXTENSION_KEY);
		mNumber = data.optString(NUMBER);
		mChatuserKey = data.getString(CHATUSER_KEY);
	}

	public ChatAddUserNotice(String sessionKey, String extensionKey, String chatuserKey, String number) {
		super(sessionKey);
		// At least one of extension key and number must be non-null; the chat-user key is not
		// checked.
		if ((extensionKey != null) || (number != null)) {
			mExtensionKey = extensionKey;
			mNumber = number;
			mChatuserKey = chatuserKey;
		}
		else {
			throw new IllegalArgumentException("ExtensionKey and Number cannot both be null");
		}
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = super.getData(clientType);
		data.put(EXTENSION_KEY, mExtensionKey);
		data.put(NUMBER, mNumber);
		data.put(CHATUSER_KEY, mChatuserKey);
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		return new ChatAddUserNotice(getSessionKey(), getExtensionKey(), getChatuserKey(), getNumber());
	}

	@Deprecated
	public String getExtensionKey() {
		return mExtensionKey;
	}

	@Deprecated
	public String getNumber() {
		return mNumber;
	}
	
	public String getChatuserKey() {
		return mChatuserKey;
	}
}
