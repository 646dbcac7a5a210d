/*
 * Integer key for delivery places, with text form "deliveryplace-<id>". fromString checks that
 * prefix with assertType and parses the remainder with extractIdInt, throwing if either step
 * fails.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class DeliveryPlaceEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "deliveryplace";
	
	@JsonIgnore
    public DeliveryPlaceEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static DeliveryPlaceEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new DeliveryPlaceEntityKey(extractIdInt(entityKey));
	}
}
