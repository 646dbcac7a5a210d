/*
 * Chat notice that a session got a new name. The data holds the session key and the name, and both
 * are required when parsing, because getString throws JSONException for a missing key.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ChatUpdateNameNotice extends AbstractChatNotice {

	private static final String NAME = "name";
	
	private final String mName;
	
	ChatUpdateNameNotice(JSONObject data) throws JSONException {
		super(data);
		mName = data.getString(NAME);
	}

	public ChatUpdateNameNotice(String sessionKey, String name) {
		super(sessionKey);
		mName = name;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = super.getData(clientType);
		data.put(NAME, mName);
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		return new ChatUpdateNameNotice(getSessionKey(), getName());
	}

	public String getName() {
		return mName;
	}
}
