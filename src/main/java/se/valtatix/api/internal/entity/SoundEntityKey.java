/*
 * Sound key over EntityKey<Integer> whose tag is "usersound" rather than the class name;
 * fromString checks that tag with assertType and wraps the int id from extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class SoundEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "usersound";

    @JsonIgnore
    public SoundEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static SoundEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new SoundEntityKey(extractIdInt(entityKey));
    }

}
