/*
 * Integer key for extensions. Unlike most sibling keys, its TYPE is public, so other code can
 * build or test "extension-" strings from it; fromString parses "extension-7" to id 7.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ExtensionEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "extension";

	@JsonIgnore
    public ExtensionEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static ExtensionEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ExtensionEntityKey(extractIdInt(entityKey));
	}
}
