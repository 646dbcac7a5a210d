/*
 * Integer key for customers. fromString validates the "customer-" prefix and then parses, so
 * "customer-100" gives id 100 and equals any other CustomerEntityKey with id 100.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class CustomerEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "customer";
	
	@JsonIgnore
    public CustomerEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static CustomerEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new CustomerEntityKey(extractIdInt(entityKey));
	}
}
