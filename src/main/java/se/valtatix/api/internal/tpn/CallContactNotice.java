/*
 * Notice carrying a contact's name parts and phone number as flat string keys in its data, read
 * back by the package-private JSON constructor.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class CallContactNotice extends AbstractPushNotice {

	private static final String FIRSTNAME = "firstname";
	private static final String LASTNAME = "lastname";
	private static final String COMPANYNAME = "companyname";
	private static final String NUMBER = "number";
	
	private final String mFirstname;
	private final String mLastname;
	private final String mCompanyname;
	private final String mNumber;
	
	/**
	 * Only the number is required: getString throws JSONException when it is missing, while
	 * optString gives an empty string for each absent name part, so a parsed notice never holds
	 * null names.
	 */
	CallContactNotice(JSONObject data) throws JSONException {
		mFirstname = data.optString(FIRSTNAME);
		mLastname = data.optString(LASTNAME);
		mCompanyname = data.optString(COMPANYNAME);
		mNumber = data.getString(NUMBER);
	}

	public CallContactNotice(String firstname, String lastname, String companyname, String number) {
		mFirstname = firstname;
		mLastname = lastname;
		mCompanyname = companyname;
		mNumber = number;
	}
	
	public String getFirstname() {
		return mFirstname;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getCompanyname() {
		return mCompanyname;
	}

	public String getNumber() {
		return mNumber;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(FIRSTNAME, mFirstname);
		data.put(LASTNAME, mLastname);
		data.put(COMPANYNAME, mCompanyname);
		data.put(NUMBER, mNumber);
		return data;
	}

	@Override
	protected AbstractPushNotice internalClone() {
		// The copy is built from the getters; clone then restores the silent and alert settings.
		return new CallContactNotice(getFirstname(), getLastname(), getCompanyname(), getNumber());
	}
}
