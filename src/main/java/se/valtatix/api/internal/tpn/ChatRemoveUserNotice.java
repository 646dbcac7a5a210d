/*
 * Chat notice that a user left a session. Its data is the session key plus the chat-user key, and
 * parsing throws JSONException when either is missing.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ChatRemoveUserNotice extends AbstractChatNotice {

	private static final String CHATUSER_KEY = "chatuserKey";
	
	private final String mChatuserKey;
	
	ChatRemoveUserNotice(JSONObject data) throws JSONException {
		super(data);
		mChatuserKey = data.getString(CHATUSER_KEY);
	}

	public ChatRemoveUserNotice(String sessionKey, String chatuserKey) {
		super(sessionKey);
		mChatuserKey = chatuserKey;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = super.getData(clientType);
		data.put(CHATUSER_KEY, mChatuserKey);
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		// The copy is rebuilt from the session and chat-user keys; the base clone then restores
		// the silent and alert settings.
		return new ChatRemoveUserNotice(getSessionKey(), getChatuserKey());
	}
	public String getChatuserKey() {
		return mChatuserKey;
	}
}
