/*
 * Sim-card key over EntityKey<Integer>, tagged "simcard"; fromString checks the tag through
 * assertType, then builds the key from the int that extractIdInt returns.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SimCardEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TYPE = "simcard";

	@JsonIgnore
	public SimCardEntityKey(int id) {
		super(TYPE, id);
	}

	public static SimCardEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new SimCardEntityKey(extractIdInt(entityKey));
	}

}
