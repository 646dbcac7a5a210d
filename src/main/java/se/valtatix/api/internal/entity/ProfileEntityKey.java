/*
 * Profile key over EntityKey<Integer>, tagged "profile"; fromString passes the string to
 * assertType with that tag, then builds the key from the result of extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ProfileEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TYPE = "profile";

	@JsonIgnore
	public ProfileEntityKey(int id) {
		super(TYPE, id);
	}

	public static ProfileEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ProfileEntityKey(extractIdInt(entityKey));
	}

}
