/*
 * Terminal key over EntityKey<Integer>, tagged "terminal"; Jackson ignores the int constructor,
 * and fromString checks the tag before wrapping the extracted id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class TerminalEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "terminal";

    @JsonIgnore
    public TerminalEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static TerminalEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new TerminalEntityKey(extractIdInt(entityKey));
    }

}
