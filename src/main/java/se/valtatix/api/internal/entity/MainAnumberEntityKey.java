/*
 * Key over EntityKey<Integer>, tagged "mainanumber". Because it is marked @JsonCreator, fromString
 * is the factory Jackson uses to turn a JSON string into this key: assertType checks the tag
 * first, then extractIdInt supplies the id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class MainAnumberEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "mainanumber";

    @JsonIgnore
    public MainAnumberEntityKey(int id)
    {
        super(TYPE, id);
    }

    @JsonCreator
    public static MainAnumberEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new MainAnumberEntityKey(extractIdInt(entityKey));
    }

}
