/*
 * Integer key for chat messages, with text form "chatmessage-<id>". fromString rejects other
 * prefixes with IllegalArgumentException before parsing, so "chatsession-3" fails even though its
 * id is numeric.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ChatMessageEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "chatmessage";

	@JsonIgnore
    public ChatMessageEntityKey(int identifier) {
		super(TYPE, identifier);
	}

	public static ChatMessageEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ChatMessageEntityKey(extractIdInt(entityKey));
	}
}
