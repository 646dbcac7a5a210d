/*
 * Reachability push notice holding an extension key and two numbers, read from and written to a
 * JSON payload. Every field is optional: the JSON constructor reads missing keys as null, and
 * getData leaves null fields out, so a round trip keeps them null.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ReachableNotice extends AbstractPushNotice
{
	private static final String EXTENSIONKEY = "key";
	private static final String NUMBER = "number";
	private static final String MOBILE_NUMBER = "mobileNumber";

	private String extensionKey;
	private String number;
	private String mobileNumber;

	ReachableNotice(JSONObject data) throws JSONException
	{
		extensionKey = (data.has(EXTENSIONKEY)) ? data.getString(EXTENSIONKEY) : null;
		number = (data.has(NUMBER)) ? data.getString(NUMBER) : null;
		mobileNumber = (data.has(MOBILE_NUMBER)) ? data.getString(MOBILE_NUMBER) : null;
	}

	public ReachableNotice(String extensionKey, String number, String mobileNumber)
	{
		this.extensionKey = extensionKey;
		this.number = number;
		this.mobileNumber = mobileNumber;

		// Never silent
		setSilent(false);
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException
	{
		JSONObject data = new JSONObject();

		// org.json's put removes the key when the value is null, so absent fields never appear as
		// JSON nulls.
		data.put(EXTENSIONKEY, extensionKey);
		data.put(NUMBER, number);
		data.put(MOBILE_NUMBER, mobileNumber);

		return data;
	}

	@Override
	protected AbstractPushNotice internalClone()
	{
		// Goes through the public constructor, so the copy is also marked as not silent.
		return new ReachableNotice(getExtensionKey(), getNumber(), getMobileNumber());
	}

	public String getExtensionKey()
	{
		return extensionKey;
	}

	public void setExtensionKey(String extensionKey)
	{
		this.extensionKey = extensionKey;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}
}
