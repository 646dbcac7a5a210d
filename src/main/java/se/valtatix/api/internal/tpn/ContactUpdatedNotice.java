/*
 * Notice that a contact was created, updated or deleted, carrying the contact's key and the kind
 * of change. In the data the key is written as its key text and the change as lowercase text.
 * Reading maps unknown or missing change text to UNKNOWN rather than failing.
 */
package se.valtatix.api.internal.tpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;

public class ContactUpdatedNotice extends AbstractPushNotice {
	
	private static final String KEY = "key";
	private static final String TYPE = "type";
	
	private final ContactEntityKey mKey;
	private final ContactUpdateType mUpdateType;
	
	public enum ContactUpdateType {
		CREATE("create"),
		UPDATE("update"),
		DELETE("delete"),
		UNKNOWN("unknown");
		
		private final String mType;
		
		private ContactUpdateType(String type) {
			mType = type;
		}

		@Override
		@JsonValue
		public String toString() {
			return mType;
		}
		
		@JsonCreator
		public static ContactUpdateType fromString(String type) {
			// Matching is exact and case-sensitive: "delete" gives DELETE, while "Delete" or null
			// falls through to UNKNOWN.
			ContactUpdateType cut = UNKNOWN;
			for (ContactUpdateType contactUpdateType : ContactUpdateType.values()) {
				if (contactUpdateType.mType.equals(type)) {
					cut = contactUpdateType;
					break;
				}
			}
			return cut;
		}
	}
	
	ContactUpdatedNotice(JSONObject data) throws JSONException {
		mKey = ContactEntityKey.fromString(data.getString(KEY));
		// A payload without a type key reads as "unknown", which gives UNKNOWN.
		mUpdateType = ContactUpdateType.fromString(data.optString(TYPE, ContactUpdateType.UNKNOWN.mType));
	}
	
	public ContactUpdatedNotice(ContactEntityKey contactEntityKey, ContactUpdateType updateType) {
		mKey = contactEntityKey;
		mUpdateType = updateType;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(KEY, mKey.getKey());
		data.put(TYPE, mUpdateType.toString());
		return data;
	}

	@Override
	protected AbstractPushNotice internalClone() {
		return new ContactUpdatedNotice(getKey(), getUpdateType());
	}

	public ContactEntityKey getKey() {
		return mKey;
	}

	public ContactUpdateType getUpdateType() {
		return mUpdateType;
	}
}
