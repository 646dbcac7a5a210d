/*
 * Queue key over EntityKey<Integer>, tagged "queue"; fromString is the parsing path, checking the
 * tag with assertType and wrapping the int that extractIdInt returns.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class QueueEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "queue";

    @JsonIgnore
    public QueueEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static QueueEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new QueueEntityKey(extractIdInt(entityKey));
    }

}
