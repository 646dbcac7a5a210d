/*
 * Voicemail key over EntityKey<Integer> with a public "voicemail" tag; fromString hands the string
 * and tag to assertType, then builds the key from the int that extractIdInt returns.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class VoicemailEntityKey extends EntityKey<Integer> implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "voicemail";

    @JsonIgnore
    public VoicemailEntityKey(int id)
    {
        super(TYPE, id);
    }

    public static VoicemailEntityKey fromString(String entityKey)
    {
        assertType(TYPE, entityKey);
        return new VoicemailEntityKey(extractIdInt(entityKey));
    }

}
