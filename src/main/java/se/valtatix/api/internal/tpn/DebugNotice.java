/*
 * Notice that turns a debug mode on or off, sent as a debugMode string in the data. Text that
 * matches no known mode becomes UNSUPPORTED_MODE instead of failing. That value is written back as
 * "unsupported-mode", so it survives a round trip.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class DebugNotice extends AbstractPushNotice {

	private static final String DEBUG_MODE = "debugMode";
	
	private final DebugMode mDebugMode;
	
	DebugNotice(JSONObject data) throws JSONException {
		mDebugMode = DebugMode.fromText(data.getString(DEBUG_MODE));
	}

	public DebugNotice(DebugMode debugMode) {
		mDebugMode = debugMode;
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(DEBUG_MODE, mDebugMode.mText);
		return data;
	}

	@Override
	protected AbstractPushNotice internalClone() {
		return new DebugNotice(getDebugMode());
	}

	public DebugMode getDebugMode() {
		return mDebugMode;
	}

	public enum DebugMode {
		ENABLE("enable"),
		DISABLE("disable"),
		UNSUPPORTED_MODE("unsupported-mode");
		
		private final String mText;
		
		DebugMode(String text) {
			mText = text;
		}
		
		public static DebugMode fromText(String text) {
			// Example: "enable" gives ENABLE, while "ENABLE" or null gives UNSUPPORTED_MODE,
			// because the match is exact.
			for (DebugMode debugMode : DebugMode.values()) {
				if (debugMode.mText.equals(text)) {
					return debugMode;
				}
			}
			return UNSUPPORTED_MODE;
		}
	}
}
