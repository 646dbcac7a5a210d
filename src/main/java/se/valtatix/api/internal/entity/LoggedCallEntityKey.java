/*
 * Logged-call key over EntityKey<Long>, tagged "loggedcall"; unlike the int-based keys, fromString
 * reads its id with extractIdLong after assertType has checked the tag against the string.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class LoggedCallEntityKey extends EntityKey<Long> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "loggedcall";

    @JsonIgnore
    public LoggedCallEntityKey(Long id)
    {
        super(TYPE, id);
    }

    public static LoggedCallEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new LoggedCallEntityKey(extractIdLong(entityKey));
    }

}
