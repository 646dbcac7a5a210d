/*
 * Message-waiting notice with an unread count and the last caller's id, both required when
 * parsing. getInt and getString throw JSONException for a missing key, and getInt also throws for
 * a value it cannot read as a number.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class MWINotice extends AbstractPushNotice {

	private static final String UNREAD_MESSAGE_COUNT = "unreadMessageCount";
	private static final String LAST_CALLER_ID = "lastCallerId";
	
	private final int mUnreadMessageCount;
	private final String mLastCallerId;
	
	MWINotice(JSONObject data) throws JSONException {
		mUnreadMessageCount = data.getInt(UNREAD_MESSAGE_COUNT);
		mLastCallerId = data.getString(LAST_CALLER_ID);
	}

	public MWINotice(int unreadMessageCount, String lastCallerId) {
		mUnreadMessageCount = unreadMessageCount;
		mLastCallerId = lastCallerId;
		// Notices built in code are not silent; a parsed one takes its silent flag from the
		// payload instead.
		setSilent(false);
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(UNREAD_MESSAGE_COUNT, mUnreadMessageCount);
		data.put(LAST_CALLER_ID, mLastCallerId);
		return data;
	}

	@Override
	protected AbstractPushNotice internalClone() {
		return new MWINotice(getUnreadMessageCount(), getLastCallerId());
	}

	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}

	public String getLastCallerId() {
		return mLastCallerId;
	}
}
