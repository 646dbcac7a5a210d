/*
 * Gives subclasses one typed, settable entity key; the key stays null until setKey is called, and
 * nothing checks its value.
 */
package se.valtatix.api.internal.entity;

import java.io.Serializable;

public abstract class IdentifiableEntity<T extends EntityKey<?>> implements Serializable {
    private static final long serialVersionUID = 1L;

    private T mEntityKey;

    public T getKey()
    {
        return this.mEntityKey;
    }

    public void setKey(T key)
    {
        this.mEntityKey = key;
    }
}
