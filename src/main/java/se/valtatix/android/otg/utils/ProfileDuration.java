/*
 * Immutable, serializable pair of a duration kind and its end time.
 */
package se.valtatix.android.otg.utils;

import java.io.Serializable;
import java.util.Date;

public final class ProfileDuration implements Serializable {
    private static final long serialVersionUID = 1574134119645019742L;

    private final Type type;
    private final Date endDateTime;

    public enum Type {
        INDEFINITE, RELATIVE, FIXED
    };

    /**
     * Protected in a final class, so only code in this package can create instances; endDateTime
     * is not checked for null.
     */
    protected ProfileDuration(Type type, Date endDateTime) {
        this.type = type;
        this.endDateTime = endDateTime;
    }

    public Type getType() {
        return this.type;
    }

    public Date getDurationEnd() {
        return this.endDateTime;
    }
}
