/*
 * Reserved-number key over EntityKey<Integer>, tagged "reserved"; TYPE is public here, so other
 * classes can read the tag, and fromString checks it before wrapping the extracted int.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ReservedNumberEntityKey extends EntityKey<Integer> implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "reserved";
	
	@JsonIgnore
	public ReservedNumberEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static ReservedNumberEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ReservedNumberEntityKey(extractIdInt(entityKey));
	}
}
