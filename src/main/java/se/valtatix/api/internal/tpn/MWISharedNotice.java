/*
 * Same payload and fields as MWINotice; since the notice type is looked up by runtime class, this
 * subclass is resolved separately.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

public class MWISharedNotice extends MWINotice {

	MWISharedNotice(JSONObject data) throws JSONException {
		super(data);
	}

	public MWISharedNotice(int unreadMessageCount, String lastCallerId) {
		super(unreadMessageCount, lastCallerId);
	}
}
