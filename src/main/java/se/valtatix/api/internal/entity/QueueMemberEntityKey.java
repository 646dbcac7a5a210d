/*
 * Queue-member key over EntityKey<Integer>, tagged "queuemember"; this tag is separate from
 * "queue", and fromString hands this tag, not the queue one, to assertType before extracting the
 * int id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class QueueMemberEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TYPE = "queuemember";

    @JsonIgnore
    public QueueMemberEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static QueueMemberEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new QueueMemberEntityKey(extractIdInt(entityKey));
    }

}
