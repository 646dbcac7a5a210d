/*
 * Integer key whose text type is "userconference", not "conference". fromString therefore accepts
 * "userconference-5" and rejects "conference-5" with IllegalArgumentException before any parsing.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ConferenceEntityKey extends EntityKey<Integer> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "userconference";

    @JsonIgnore
    public ConferenceEntityKey(int id) {
        super(TYPE, id);
    }

    public static ConferenceEntityKey fromString(String entityKey) {
        assertType(TYPE, entityKey);
        return new ConferenceEntityKey(extractIdInt(entityKey));
    }
}
