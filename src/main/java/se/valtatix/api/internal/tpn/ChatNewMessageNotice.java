/*
 * Chat notice of a new message, carrying the sender key, message key and message text on top of
 * the session key. What goes into the data depends on the receiving client type: only desktop and
 * operator clients get the text, and the others get just the keys.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ChatNewMessageNotice extends AbstractChatNotice {
	private static final String SENDER_KEY = "senderKey";
	private static final String MESSAGE_KEY = "messageKey";
	private static final String MESSAGE = "message";
	
	private final String mSenderKey;
	private final String messageKey;
	private final String message;
	private boolean attachment=false;
	
	ChatNewMessageNotice(JSONObject data) throws JSONException {
		super(data);
		mSenderKey = data.getString(SENDER_KEY);
		// Only the sender key is required when parsing; an absent message key or text becomes an
		// empty string.
		messageKey = data.optString(MESSAGE_KEY);
		message = data.optString(MESSAGE);
	}
	
	/**
	 * @deprecated Leaves the message empty; use the constructor that takes a message.
	 */
	@Deprecated
	public ChatNewMessageNotice(String sessionKey, String senderKey, String messageKey) {
		super(sessionKey);
		mSenderKey = senderKey;
        this.messageKey = messageKey;
		message = "";
	}
	
	public ChatNewMessageNotice(String sessionKey, String senderKey, String messageKey, String message) {
		super(sessionKey);
		mSenderKey = senderKey;
        this.messageKey = messageKey;
		this.message = message;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = super.getData(clientType);
		data.put(SENDER_KEY, mSenderKey);
		data.put(MESSAGE_KEY, messageKey);
		
		// Example: for DESKTOP the data holds sessionKey, senderKey, messageKey and message, while
		// for any other type the message is left out.
		if(clientType == ClientDTO.ClientType.DESKTOP || clientType == ClientDTO.ClientType.OPERATOR) {
			data.put(MESSAGE, message);
		}
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		// A notice parsed from data without the text holds an empty string, and the copy keeps
		// that.
		return new ChatNewMessageNotice(getSessionKey(), getSenderKey(), getMessageKey(), getMessage());
	}

	public String getSenderKey() {
		return mSenderKey;
	}
	
	public String getMessageKey() {
	    return messageKey;
    }
	
	public String getMessage() {
		return message;
	}
	
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}
	public boolean getAttachment() {
		return attachment;
	}
}
