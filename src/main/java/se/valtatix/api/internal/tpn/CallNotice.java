/*
 * Notice for a call from a number at a given time. The time is written into the data as
 * ISO8601FORMAT text and parsed back when read.
 */
package se.valtatix.api.internal.tpn;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class CallNotice extends AbstractPushNotice {
	
	private static final String NUMBER = "number";
	private static final String DATE = "date";
	
	private final String mNumber;
	private final Date mReceived;
	
	CallNotice(JSONObject data) throws JSONException {
		// SimpleDateFormat holds mutable state, so each call makes its own instead of sharing one.
		DateFormat mDateFormat = new SimpleDateFormat(ISO8601FORMAT);
		mNumber = data.getString(NUMBER);
		// Date text that fails to parse leaves the received date null, while a missing date key
		// still throws JSONException.
		Date received = null;
		try {
			received = mDateFormat.parse(data.getString(DATE));
		}
		catch (ParseException e) {
			// Silently ignore
		}
		mReceived = received;
	}
	
	public CallNotice(String number, Date received) {
		mNumber = number;
		mReceived = received;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		DateFormat mDateFormat = new SimpleDateFormat(ISO8601FORMAT);		
		JSONObject data = new JSONObject();
		data.put(NUMBER, mNumber);
		data.put(DATE, mDateFormat.format(mReceived));
		return data;
	}
	
	@Override
	protected AbstractPushNotice internalClone() {
		return new CallNotice(getNumber(), getReceived());
	}

	public String getNumber() {
		return mNumber;
	}

	public Date getReceived() {
		// A copy is returned so callers cannot change this notice's date.
		return (Date)mReceived.clone();
	}
}
