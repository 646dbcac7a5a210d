/*
 * Pairs a description with a phone number, identified by a MainAnumberEntityKey.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

import se.valtatix.api.internal.entity.IdentifiableEntity;
import se.valtatix.api.internal.entity.MainAnumberEntityKey;

public class MainNumberDTO extends IdentifiableEntity<MainAnumberEntityKey> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String description;
    private PhoneNumberDTO phoneNumber;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public PhoneNumberDTO getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumberDTO phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
}
