/*
 * Pairs a NumberDTO with its state. The nested enum maps each state to a lowercase wire text,
 * which Jackson reads and writes through fromString and toString.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public class ValtatixNumberDTO implements Serializable{

	private NumberDTO number;
	private NumberState state;

	public enum NumberState {
		INUSE("inuse"),
		PORTING("snpac"),
		INACTIVE("inactive"),
		UNKNOWN("unknown");

		private final String text;

		NumberState(final String text) {
			this.text = text;
		}

		/**
		 * Exact, case-sensitive match on the wire text: "snpac" gives PORTING, while "INUSE", null
		 * or any unrecognised text gives UNKNOWN.
		 */
		@JsonCreator
		public static NumberState fromString(String inString) {
			for (NumberState ns : NumberState.values()) {
				if (ns.text.equals(inString)) return ns;
			}
			return UNKNOWN;
		}

		@JsonValue
		@Override
		public String toString() {
			return text;
		}
	}

	public NumberDTO getNumber() { return number; }
	public void setNumber(NumberDTO number) { this.number = number; }
	public NumberState getState() { return state; }
	public void setState(NumberState state) { this.state = state; }
}
