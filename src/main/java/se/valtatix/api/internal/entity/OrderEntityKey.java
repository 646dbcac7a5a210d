/*
 * Order key over EntityKey<Integer>, tagged "order"; fromString runs assertType against that tag
 * before extractIdInt, so the id is read only after the tag check has run.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class OrderEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TYPE = "order";

	@JsonIgnore
	public OrderEntityKey(int identifier) {
		super(TYPE, identifier);
	}

	public static OrderEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new OrderEntityKey(extractIdInt(entityKey));
	}

}
