/*
 * Shared-extension key over EntityKey<Integer>; its tag is the short "shared", and fromString
 * checks it through assertType before wrapping the extracted int id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SharedExtensionEntityKey extends EntityKey<Integer> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String TYPE = "shared";

	@JsonIgnore
	public SharedExtensionEntityKey(int id) {
		super(TYPE, id);
	}

	public static SharedExtensionEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new SharedExtensionEntityKey(extractIdInt(entityKey));
	}
}
