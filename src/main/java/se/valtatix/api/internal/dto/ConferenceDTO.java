/*
 * Serializable conference identified by its inherited key, holding a name, a PIN, an open or
 * closed state, a dial-in number, profiles and members. The nested state enum uses lowercase
 * constant names, whose text matches the names. Because of that, JSON reading by exact name works
 * only for lowercase input.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

/**
 * Valtatix conference
 *
 */
public class ConferenceDTO extends IdentifiableEntity<ConferenceEntityKey>
		implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum ConferenceState {
		open( "open" ), closed( "closed" ), unknown( "unknown" );

		private final String str;

		private ConferenceState( final String str ) {
			this.str = str;
		}

		@JsonValue
		public String toString() {
			return str;
		}

		@JsonCreator
		public static ConferenceState fromString( String s ) {
			ConferenceState cs;
			try {
				// valueOf matches the name exactly: "open" gives open, "OPEN" gives unknown, and a
				// null s throws NullPointerException, which this catch does not handle.
				cs = ConferenceState.valueOf( s );
			} catch ( IllegalArgumentException e ) {
				cs = unknown;
			}
			
			return cs;
		}
	}

	private String name;
	/**
	 * Kept as a String, so leading zeros such as "0042" survive.
	 */
	private String pin;
	private ConferenceState state;
	private PhoneNumberDTO number;
	/**
	 * Unlike ChatSessionDTO's members, both lists start as null until set.
	 */
	private List<ProfileDTO> profiles;
	private List<ConferenceMemberDTO> conferenceMembers;

	public List<ProfileDTO> getProfiles() {
		return profiles;
	}

	public void setProfiles( List<ProfileDTO> profiles ) {
		this.profiles = profiles;
	}

	public List<ConferenceMemberDTO> getConferenceMembers() {
		return conferenceMembers;
	}

	public void setConferenceMembers( List<ConferenceMemberDTO> conferenceMembers ) {
		this.conferenceMembers = conferenceMembers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public ConferenceState getState() {
		return state;
	}

	public void setState(ConferenceState state) {
		this.state = state;
	}

	public PhoneNumberDTO getNumber() {
		return number;
	}

	public void setNumber(PhoneNumberDTO number) {
		this.number = number;
	}

}
