/*
 * Porting key over EntityKey<Integer>, tagged "porting"; @JsonIgnore hides the int constructor
 * from Jackson, and fromString checks the tag, then wraps the extracted id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class PortingEntityKey extends EntityKey<Integer> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String TYPE = "porting";

	@JsonIgnore
	public PortingEntityKey(int id) {
		super(TYPE, id);
	}

	public static PortingEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new PortingEntityKey(extractIdInt(entityKey));
	}
}
