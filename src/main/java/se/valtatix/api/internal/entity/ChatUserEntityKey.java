/*
 * Integer key for chat users. fromString accepts only "chatuser-<int>", and a key built with id 9
 * prints as "chatuser-9" through toString, which Jackson uses.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ChatUserEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "chatuser";

	@JsonIgnore
    public ChatUserEntityKey(int identifier) {
		super(TYPE, identifier);
	}

	public static ChatUserEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ChatUserEntityKey(extractIdInt(entityKey));
	}
}
