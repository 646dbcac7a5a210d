/*
 * Client filter values that Jackson reads and writes by their lowercase text. fromString maps null
 * or unrecognised text to NONE instead of failing, and toString gives the text back.
 */
package se.valtatix.api.internal.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EntityFilter 
{
	MOBILE ("mobile"),
	DESKTOP ("desktop"),
	OPERATOR ("operator"),
	NONE ("none");
	
	private final String text;
	
	private EntityFilter(String val)
	{
		text = val;
	}
	
	@JsonCreator
	public static EntityFilter fromString(String value)
	{
		for (EntityFilter v : EntityFilter.values())
        {
            if (v.text.equals(value))
            {
                return v;
            }
        }
		return NONE;
	}

    @Override
    @JsonValue
	public String toString()
	{
		return text;
	}
}
