/*
 * Integer key for faxes. fromString accepts only "fax-<int>", so "fax-3" parses to id 3 and
 * "faxes-3" fails the prefix check.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class FaxEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "fax";
	
	@JsonIgnore
    public FaxEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static FaxEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new FaxEntityKey(extractIdInt(entityKey));
	}
}
