/*
 * Base for chat notices that all carry a session key: getData starts each data object with it, and
 * subclasses add their own keys on top of super.getData.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public abstract class AbstractChatNotice extends AbstractPushNotice {
	
	private static final String SESSION_KEY = "sessionKey";
	
	private final String mSessionKey;
	
	AbstractChatNotice(JSONObject data) throws JSONException {
		// getString throws JSONException when sessionKey is absent, so parsing fails for such
		// payloads.
		mSessionKey = data.getString(SESSION_KEY);
	}
	
	public AbstractChatNotice(String sessionKey) {
		mSessionKey = sessionKey;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(SESSION_KEY, mSessionKey);
		return data;
	}

	public String getSessionKey() {
		return mSessionKey;
	}
}
