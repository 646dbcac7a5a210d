/*
 * Integer key for contacts. fromString checks the "contact-" prefix and parses the rest as an int,
 * so "contact-" with nothing after it throws NumberFormatException.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ContactEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "contact";
	
	@JsonIgnore
    public ContactEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static ContactEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ContactEntityKey(extractIdInt(entityKey));
	}
}
