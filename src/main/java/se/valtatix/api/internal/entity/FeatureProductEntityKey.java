/*
 * Integer key of type "featureproduct". fromString checks that prefix and then parses, so
 * "featureproduct-11" gives id 11 and "featureproduct-1.5" throws NumberFormatException.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class FeatureProductEntityKey extends EntityKey<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TYPE = "featureproduct";

	@JsonIgnore
	public FeatureProductEntityKey(int id) {
		super(TYPE, id);
	}

	public static FeatureProductEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new FeatureProductEntityKey(extractIdInt(entityKey));
	}
}
