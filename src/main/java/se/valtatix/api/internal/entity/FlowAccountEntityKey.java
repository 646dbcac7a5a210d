/*
 * Integer key of type "flowaccount". fromString rejects other prefixes and non-integer ids, so
 * "flowaccount-20" gives id 20. Even "flowaccount--20" parses, to id -20, because only the first
 * hyphen splits.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class FlowAccountEntityKey extends EntityKey<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TYPE = "flowaccount";

	@JsonIgnore
	public FlowAccountEntityKey(int id) {
		super(TYPE, id);
	}

	public static FlowAccountEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new FlowAccountEntityKey(extractIdInt(entityKey));
	}
}
