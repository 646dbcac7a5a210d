/*
 * Refer-entry key over EntityKey<Integer>, tagged "referentry". @JsonCreator makes fromString the
 * factory Jackson calls for a JSON string; it checks the tag through assertType, then wraps the
 * result of extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ReferEntryEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "referentry";

    @JsonIgnore
    public ReferEntryEntityKey(int id)
    {
        super(TYPE, id);
    }

    @JsonCreator
    public static ReferEntryEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new ReferEntryEntityKey(extractIdInt(entityKey));
    }

}
