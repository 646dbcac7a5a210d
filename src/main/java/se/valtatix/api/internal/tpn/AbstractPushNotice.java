/*
 * Base for push notices that travel as JSON text of the form {"type", "data", "silent"}. serialize
 * looks up the type text by the runtime class and asks the subclass for its data. parse does the
 * reverse: it finds the class for the type text and calls that class's JSONObject constructor by
 * reflection. Silent, alert message and prefix are held here for every subclass, but only the
 * silent flag goes into the payload. clone copies all three onto the copy that internalClone
 * builds.
 */
package se.valtatix.api.internal.tpn;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ClientDTO;

public abstract class AbstractPushNotice implements Serializable {
	
	private static final Logger LOG = LoggerFactory.getLogger(AbstractPushNotice.class);
	
	public static final String ISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	/**
	 * check is true when the values match or when this one is EVERYTHING: EVERYTHING.check(SMS) is
	 * true, while SMS.check(EVERYTHING) is false.
	 */
	public static enum ClientType {
		DESKTOP, IPHONE, ANDROID, WINDOWS_PHONE, EMAIL, SMS, WEB, EVERYTHING;

		public boolean check(ClientType clientType) {
			return (this == clientType || this == EVERYTHING);
		}
	}
	
	private boolean mSilent = true;
	private String mAlertMessage = null;
	private String mPrefixAlertMessage = null;
	
	public final String serialize(ClientDTO.ClientType clientType) {
		JSONObject object = new JSONObject();
		try {
			PushNoticeType type = PushNoticeType.fromClass(this.getClass());
			object.put("type", (type != null) ? type.getText() : "misconfigured");
			object.put("data", getData(clientType));
			object.put("silent", mSilent);
		}
		catch (JSONException e) {
			// The error is logged and the text still returned, holding whatever keys were put
			// before the failure, at worst "{}".
			LOG.error("Failed to serialize push-payload", e);
		}

		return object.toString();
	}
	
	public abstract JSONObject getData(ClientDTO.ClientType clientType) throws JSONException;

	public void setSilent(boolean silent) {
		mSilent = silent;
	}
	
	public boolean isSilent() {
		return mSilent;
	}
	
	public void setAlertMessage(String alertMessage) {
		mAlertMessage = alertMessage;
	}
	
	public String getAlertMessage() {
		return mAlertMessage;
	}
	
	public void setPrefixAlertMessage(String prefixAlertMessage) {
		mPrefixAlertMessage = prefixAlertMessage;
	}
	
	public String getPrefixAlertMessage() {
		return mPrefixAlertMessage;
	}
	
	public PushNoticeType getType() {
		return PushNoticeType.fromClass(getClass());
	}

	public static AbstractPushNotice parse(String payload) {
		AbstractPushNotice pp = null;
		if (payload != null) {
			try {
				JSONObject object = new JSONObject(payload);
				if (object.has("type") && object.has("data")) {
					String type = object.getString("type");
					// A payload without a silent key parses as silent, matching the field's
					// default.
					boolean silent = object.optBoolean("silent", true);

					Class<? extends AbstractPushNotice> clazz = PushNoticeType.fromText(type).getNoticeClass();
					if (clazz != null) {
						try {
							JSONObject data = object.getJSONObject("data");
							Constructor<? extends AbstractPushNotice> constructor = clazz.getDeclaredConstructor(JSONObject.class);
							// Subclass JSON constructors are package-private, so access is opened
							// before the reflective call.
							constructor.setAccessible(true);
							pp = constructor.newInstance(data);
							pp.setSilent(silent);
						}
						catch (InstantiationException e) {
							LOG.error("Error", e);
						}
						catch (IllegalAccessException e) {
							LOG.error("Error", e);
						}
						catch (InvocationTargetException e) {
							LOG.error("Error", e);
						}
						catch (NoSuchMethodException e) {
							LOG.error("PushPayload-subclass must have a constructor taking a JSONObject", e);
						}
					}
					else {
						LOG.warn("Unsupported push payload type: '"+type+"'");
					}
				}
				else {
					LOG.warn("Invalid push payload protocol format: '"+payload+"'");
				}
			}
			catch (JSONException e) {
				LOG.error("Failed to parse push-payload", e);
			}
		}
		// Null comes back for a null payload and for each caught failure above, each one logged.
		return pp;
	}

	protected abstract AbstractPushNotice internalClone();

	@Override
	public AbstractPushNotice clone() {
		// Subclasses rebuild only their own fields, through public constructors of which some
		// clear silent, so the shared state is copied afterwards to overwrite that.
		AbstractPushNotice abstractPushNotice = internalClone();
		abstractPushNotice.setSilent(isSilent());
		abstractPushNotice.setAlertMessage(getAlertMessage());
		abstractPushNotice.setPrefixAlertMessage(getPrefixAlertMessage());
		return abstractPushNotice;
	}
}
