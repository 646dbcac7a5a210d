/*
 * Key for a simcard schedule, tagged "scheduledsimcard", which is a different string from the
 * "simcard" tag; fromString checks that tag with assertType, then wraps the int id from
 * extractIdInt.
 */
package se.valtatix.api.internal.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Represents the unique, internal identifier of a simcard schedule
 */
public class ScheduledSimCardEntityKey extends EntityKey<Integer> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String TYPE = "scheduledsimcard";
	
	@JsonIgnore
	public ScheduledSimCardEntityKey(int id) {
		super(TYPE, id);
	}
	
	public static ScheduledSimCardEntityKey fromString(String entityKey) {
		assertType(TYPE, entityKey);
		return new ScheduledSimCardEntityKey(extractIdInt(entityKey));
	}

}
