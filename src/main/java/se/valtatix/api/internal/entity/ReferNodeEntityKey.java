/*
 * Refer-node key over EntityKey<Integer>, tagged "refernode"; fromString checks the tag with
 * assertType and wraps the id from extractIdInt, in the same way as the sibling refer keys.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ReferNodeEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "refernode";

    @JsonIgnore
    public ReferNodeEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static ReferNodeEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new ReferNodeEntityKey(extractIdInt(entityKey));
    }

}
