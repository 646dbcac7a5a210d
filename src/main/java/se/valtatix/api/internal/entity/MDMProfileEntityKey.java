/*
 * Key over EntityKey<Integer>, tagged "mdmprofile"; @JsonIgnore makes Jackson skip the
 * constructor, while fromString checks the tag and wraps the extracted int.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class MDMProfileEntityKey extends EntityKey<Integer> implements Serializable
{

	private static final String TYPE = "mdmprofile";
	
	@JsonIgnore
	public MDMProfileEntityKey(int identifier) {
		super(TYPE, identifier);
	}

	public static MDMProfileEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new MDMProfileEntityKey(extractIdInt(entityKey));
	}
	
}
