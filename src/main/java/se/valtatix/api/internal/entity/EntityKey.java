/*
 * Base for typed entity keys whose text form is "<type>-<id>". Subclasses pass a fixed type string
 * and an id to the constructor, and their fromString factories call assertType and then an
 * extractId method to turn text back into a key. Jackson writes a key as its text through
 * toString, and equality depends on the concrete class and the id.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public abstract class EntityKey<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mType;
    private final T mId;

    public static String extractIdString(String entityKeyString)
    {
        if (entityKeyString == null || !entityKeyString.contains("-"))
        {
            throw new IllegalArgumentException("Invalid entity key format: '" + entityKeyString + "'");
        }
        // Splits at the first hyphen, so "activecall-a-b" yields "a-b".
        return entityKeyString.substring(entityKeyString.indexOf('-') + 1);
    }

    /**
     * parseInt throws NumberFormatException, itself an IllegalArgumentException, when the id part
     * is not an int.
     */
    public static int extractIdInt(String entityKeyString)
    {
        return Integer.parseInt(extractIdString(entityKeyString));
    }

    public static long extractIdLong(String entityKeyString)
    {
        return Long.parseLong(extractIdString(entityKeyString));
    }

    static void assertType(String type, String entityKeyString)
    {
        // The hyphen is part of the check, so type "chatsession" does not match "chatsessionx-1".
        if (type == null || entityKeyString == null || !entityKeyString.startsWith(type + "-"))
        {
            throw new IllegalArgumentException("Invalid entity key type: '" + type + "' in '" + entityKeyString + "'");
        }
    }

    EntityKey(String type, T id)
    {
        this.mType = type;
        this.mId = id;
    }

    @Override
    public boolean equals(Object otherObject)
    {
        // Compares only the class and the id, not mType. Each subclass passes one constant type,
        // so the same class implies the same type, which keeps this consistent with hashCode over
        // the full key text.
        return this.getClass().isInstance(otherObject) && ((EntityKey<?>) otherObject).getId().equals(this.getId());
    }

    @Override
    public int hashCode()
    {
        return this.getKey().hashCode();
    }

    public T getId()
    {
        return this.mId;
    }
    
    public String getKey()
    {
        return String.format("%s-%s", this.mType, this.mId);
    }
    
    @JsonValue
    @Override
    public String toString()
    {
        return this.getKey();
    }
}
