/*
 * Chat notice that a message was read, carrying the read time, the message key and an executor key
 * on top of the session key. The time is written as ISO8601FORMAT text and parsed back. Each call
 * uses a fresh formatter, because SimpleDateFormat keeps mutable state.
 */
package se.valtatix.api.internal.tpn;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ChatMessageReadNotice extends AbstractChatNotice {

	private static final String DATE = "date";
	private static final String MESSAGE_KEY = "messageKey";
	private static final String EXECUTOR_KEY = "executorKey";
	
	private final Date mReadDate;
	private final String mMessageKey;
	private final String mExecutorKey;
	
	ChatMessageReadNotice(JSONObject data) throws JSONException {
		super(data);
		DateFormat mDateFormat = new SimpleDateFormat(ISO8601FORMAT);
		Date parsedDate = null;
		try {
			parsedDate = mDateFormat.parse(data.getString(DATE));
		}
		catch (ParseException e) {
			// Silently ignored
		}
		finally {
			// Assigning in finally gives the final field one value on every path out of the try:
			// the parsed date, or null when the text fails to parse. A missing date key still
			// throws after this runs.
			mReadDate = parsedDate;
		}
		mMessageKey = data.getString(MESSAGE_KEY);
		mExecutorKey = data.getString(EXECUTOR_KEY);
	}
	
	public ChatMessageReadNotice(String sessionKey, Date readDate, String messageKey, String executorKey) {
		super(sessionKey);
		mReadDate = readDate;
		mMessageKey = messageKey;
		mExecutorKey = executorKey;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		DateFormat mDateFormat = new SimpleDateFormat(ISO8601FORMAT);
		JSONObject data = super.getData(clientType);
		data.put(DATE, mDateFormat.format(mReadDate));
		data.put(MESSAGE_KEY, mMessageKey);
		data.put(EXECUTOR_KEY, mExecutorKey);
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		return new ChatMessageReadNotice(getSessionKey(), getReadDate(), getMessageKey(), getExecutorKey());
	}

	public Date getReadDate() {
		// Returns a copy so the stored date cannot be changed through it.
		return (Date)mReadDate.clone();
	}

	public String getMessageKey() {
		return mMessageKey;
	}

	public String getExecutorKey() {
		return mExecutorKey;
	}
}
