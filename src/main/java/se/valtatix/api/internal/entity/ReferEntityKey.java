/*
 * Refer key over EntityKey<Integer>, tagged "refer"; fromString checks the tag with assertType,
 * then builds the key from the int that extractIdInt reads out of the same string.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ReferEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "refer";

    @JsonIgnore
    public ReferEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static ReferEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new ReferEntityKey(extractIdInt(entityKey));
    }

}
