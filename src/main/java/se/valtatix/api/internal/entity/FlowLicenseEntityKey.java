/*
 * Integer key of type "flowlicense". fromString validates the prefix and then parses the text
 * after the first hyphen, so "flowlicense-4" gives a key equal to new FlowLicenseEntityKey(4).
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class FlowLicenseEntityKey extends EntityKey<Integer> implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TYPE = "flowlicense";

	@JsonIgnore
	public FlowLicenseEntityKey(int id) {
		super(TYPE, id);
	}

	public static FlowLicenseEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new FlowLicenseEntityKey(extractIdInt(entityKey));
	}
}
