/*
 * Serializable carrier for a call in progress, identified by the inherited entity key: two phone
 * numbers, the call's type, direction and state, an optional transfer and a start time. The three
 * nested enums share one JSON pattern: each is written as its lowercase constant name and read
 * back case-insensitively. Any text that names no constant becomes UNKNOWN instead of failing.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Date;

import se.valtatix.api.internal.entity.ActiveCallEntityKey;
import se.valtatix.api.internal.entity.IdentifiableEntity;

public class ActiveCallDTO extends IdentifiableEntity<ActiveCallEntityKey> implements Serializable{
	private static final long serialVersionUID = 1L;

	private PhoneNumberDTO number;
	private PhoneNumberDTO mexaNumber;
	/**
	 * Jackson takes property names from the accessors, so in JSON these three fields appear as
	 * "type", "direction" and "state", and transfer appears as "callTransfer".
	 */
	private ActiveCallType activeCallType;
	private ActiveCallDirection activeCallDirection;
	private ActiveCallState activeCallState;
	private CallTransferDTO transfer;
	private Date startTime;

	public PhoneNumberDTO getNumber() {
		return number;
	}

	public void setNumber(PhoneNumberDTO number) {
		this.number = number;
	}

	public ActiveCallType getType() {
		return activeCallType;
	}

	public void setType(ActiveCallType activeCallType) {
		this.activeCallType = activeCallType;
	}

	public ActiveCallDirection getDirection() {
		return activeCallDirection;
	}

	public void setDirection(
			ActiveCallDirection activeCallDirection) {
		this.activeCallDirection = activeCallDirection;
	}

	public ActiveCallState getState() {
		return activeCallState;
	}

	public void setState(ActiveCallState activeCallState) {
		this.activeCallState = activeCallState;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public CallTransferDTO getCallTransfer() {
		return transfer;
	}

	public void setCallTransfer(CallTransferDTO transfer) {
		this.transfer = transfer;
	}

	public void setMexaNumber(PhoneNumberDTO mexaNumber) {
		this.mexaNumber = mexaNumber;
	}

	public PhoneNumberDTO getMexaNumber() {
		return mexaNumber;
	}


	public static enum ActiveCallState {
		DOWN,
		RESERVED,
		OFFHOOK,
		DIALING,
		RING,
		RINGING,
		UP,
		BUSY,
		UNKNOWN;

		@JsonValue
		@Override
		public String toString() {
			// The lowercase name is the JSON form, so RINGING is written as "ringing", which
			// fromString maps back to RINGING.
			return this.name().toLowerCase();
		}

		@JsonCreator
		public static ActiveCallState fromString(String s) {
			ActiveCallState cdt = null;
			try {
				// Upper-casing first makes matching case-insensitive: "Up" and "up" both give UP,
				// and "hold" gives UNKNOWN; a null s throws NullPointerException from toUpperCase,
				// which this catch does not cover.
				cdt = ActiveCallState.valueOf(s.toUpperCase());
			} catch (IllegalArgumentException exception) {
				cdt = UNKNOWN;
			}
			return cdt;
		}
	}

	public static enum ActiveCallDirection {
		LOCAL_START,
		REMOTE_START,
		UNKNOWN;

		@JsonCreator
		public static ActiveCallDirection fromString(String s) {
			ActiveCallDirection ccdt = null;
			try {
				// Same rule as ActiveCallState: "local_start" gives LOCAL_START, while unmatched
				// text gives UNKNOWN.
				ccdt = ActiveCallDirection.valueOf(s.toUpperCase());
			} catch (IllegalArgumentException exception) {
				ccdt = UNKNOWN;
			}
			return ccdt;
		}

		@JsonValue
		@Override
		 public String toString() {
			return this.name().toLowerCase();
		}

	}

	public static enum ActiveCallType {
		SIP,
		MEXA,
		MEX,
		UNKNOWN;

		@JsonValue
		@Override
		 public String toString() {
			return this.name().toLowerCase();
		}

		@JsonCreator
		public static ActiveCallType fromString(String s) {
			ActiveCallType act = null;
			try {
				act = ActiveCallType.valueOf(s.toUpperCase());
			} catch (IllegalArgumentException exception) {
				act = UNKNOWN;
			}
			return act;
		}

	}

}
