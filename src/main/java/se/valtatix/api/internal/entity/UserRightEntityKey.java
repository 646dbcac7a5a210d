/*
 * User-right key over EntityKey<Integer> with a public "userright" tag that other classes can
 * read; fromString checks it with assertType, then wraps the int from extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class UserRightEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "userright";

    @JsonIgnore
    public UserRightEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static UserRightEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new UserRightEntityKey(extractIdInt(entityKey));
    }

}
