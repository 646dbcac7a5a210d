/*
 * Integer key with text type "userconferencemember". Because assertType checks the prefix together
 * with its hyphen, "userconference-5" does not pass here, while "userconferencemember-5" parses to
 * id 5.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ConferenceMemberEntityKey extends EntityKey<Integer> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "userconferencemember";

    @JsonIgnore
    public ConferenceMemberEntityKey(int id) {
        super(TYPE, id);
    }

    public static ConferenceMemberEntityKey fromString(String entityKey) {
        assertType(TYPE, entityKey);
        return new ConferenceMemberEntityKey(extractIdInt(entityKey));
    }
}
