/*
 * Notice about a queue's last member, carrying extension, queue and description strings. Unlike
 * the other notices, these can also be changed after construction through setters.
 */
package se.valtatix.api.internal.tpn;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class LastQueueMemberNotice extends AbstractPushNotice {

	private String extension;
	private String queue;
	private String description;
	
	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("extension", extension);
		object.put("queue", queue);
		object.put("description", description);
		return object;
	}

	@Override
	protected AbstractPushNotice internalClone() {
		return new LastQueueMemberNotice(getExtension(), getQueue(), getDescription());
	}

	/**
	 * Every key is optional here, so this constructor never throws; a missing key reads as an
	 * empty string.
	 */
	LastQueueMemberNotice(JSONObject data) {
		extension = data.optString("extension");
		queue = data.optString("queue");
		description = data.optString("description");
	}
	
	public LastQueueMemberNotice(String extension, String queue, String description) {
		this.extension = extension;
		this.queue = queue;
		this.description = description;
		// Notices built in code are not silent, while parsed ones take the payload's silent flag,
		// set by parse.
		setSilent(false);
	}
	
	public LastQueueMemberNotice(String extension, String queue) {
		// Description stays null. org.json drops a key put with null, so getData omits it, and
		// parsing that payload gives an empty description.
		this(extension, queue, null);
	}
	
	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getQueue() {
		return queue;
	}
	
	public void setQueue(String queue) {
		this.queue = queue;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
