/*
 * Integer key for countries. fromString turns "country-12" into id 12, while a wrong prefix or an
 * id outside int range throws.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class CountryEntityKey extends EntityKey<Integer> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TYPE = "country";

    @JsonIgnore
    public CountryEntityKey(int id) {
        super(TYPE, id);
    }

    public static CountryEntityKey fromString(String entityKey) {
        assertType(TYPE, entityKey);
        return new CountryEntityKey(extractIdInt(entityKey));
    }
}
