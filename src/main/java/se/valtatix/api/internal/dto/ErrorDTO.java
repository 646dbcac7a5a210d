/*
 * Carries a single error: a message and the EntityKey of the entity it concerns. The key is
 * declared as the EntityKey type, so any concrete key class can be stored, and the annotation on
 * the setter tells Jackson which class to build when reading.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import se.valtatix.api.internal.entity.EntityKey;

public class ErrorDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private EntityKey entityKey;
    private String message;
    
    public EntityKey getEntityKey() {
        return entityKey;
    }

    /*
     * The concrete class of the entity key is carried in an
     * external "@class" property.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "@class")
    public void setEntityKey(EntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
