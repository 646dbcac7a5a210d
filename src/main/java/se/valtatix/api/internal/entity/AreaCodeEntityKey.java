/*
 * Integer key for area codes. fromString requires the "areacode-" prefix and parses the remainder,
 * so "areacode-8" round-trips to an equal key and "areacode-x" throws.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class AreaCodeEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "areacode";

	@JsonIgnore
    public AreaCodeEntityKey(int id) {
		super(TYPE, id);
	}

	public static AreaCodeEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new AreaCodeEntityKey(extractIdInt(entityKey));
	}
}
