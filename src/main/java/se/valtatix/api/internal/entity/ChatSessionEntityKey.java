/*
 * Integer key for chat sessions. fromString checks the "chatsession-" prefix and then parses the
 * digits after the first hyphen, so "chatsession-15" becomes a key whose getKey returns the same
 * text.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ChatSessionEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "chatsession";

	@JsonIgnore
    public ChatSessionEntityKey(int identifier) {
		super(TYPE, identifier);
	}

	public static ChatSessionEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ChatSessionEntityKey(extractIdInt(entityKey));
	}
}
