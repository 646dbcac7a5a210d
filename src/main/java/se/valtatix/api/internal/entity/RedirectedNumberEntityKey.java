/*
 * Redirected-number key over EntityKey<Integer>; its tag is "redirected", not the class name, and
 * fromString checks that tag with assertType before wrapping the id from extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class RedirectedNumberEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "redirected";

    @JsonIgnore
    public RedirectedNumberEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static RedirectedNumberEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new RedirectedNumberEntityKey(extractIdInt(entityKey));
    }

}
