/*
 * Language key over EntityKey<Integer>, tagged "language"; fromString checks that tag through
 * assertType, then builds the key from the int id that extractIdInt reads.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class LanguageEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "language";

    @JsonIgnore
    public LanguageEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static LanguageEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new LanguageEntityKey(extractIdInt(entityKey));
    }

}
