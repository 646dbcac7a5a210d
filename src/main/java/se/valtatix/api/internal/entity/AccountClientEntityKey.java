/*
 * Key for account-client entities, written as "accountclient-<int>". fromString first checks the
 * prefix via assertType and then parses the rest, so "accountclient-42" gives id 42 and a
 * non-numeric id throws NumberFormatException.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class AccountClientEntityKey extends EntityKey<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TYPE = "accountclient";

	@JsonIgnore
    public AccountClientEntityKey(int id) {
		super(TYPE, id);
	}

	public static AccountClientEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new AccountClientEntityKey(extractIdInt(entityKey));
	}
}
