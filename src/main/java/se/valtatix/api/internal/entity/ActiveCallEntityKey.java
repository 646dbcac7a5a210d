/*
 * Key for active calls with a String id. fromString checks the "activecall-" prefix and keeps
 * everything after the first hyphen unparsed, so "activecall-ab-7" gives id "ab-7".
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ActiveCallEntityKey extends EntityKey<String> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "activecall";

	@JsonIgnore
    public ActiveCallEntityKey(String identifier) {
		super(TYPE, identifier);
	}

	public static ActiveCallEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ActiveCallEntityKey(extractIdString(entityKey));
	}
}
