/*
 * Describes a transfer attached to a call: its kind, the state of an attended transfer and the
 * destination number. Both nested enums are written to JSON as their lowercase text. They are read
 * back by an exact, case-sensitive match, and anything else falls back to UNKNOWN.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public class CallTransferDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private TransferType transferType;
	/**
	 * Kept separate from transferType; nothing in this class ties a non-null value here to
	 * ATTENDED.
	 */
	private AttendedTransferState attendedTransferState;
	private PhoneNumberDTO destination;

	public PhoneNumberDTO getDestination() {
		return destination;
	}

	public void setDestination( PhoneNumberDTO destination ) {
		this.destination = destination;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	public void setTransferType( TransferType transferType ) {
		this.transferType = transferType;
	}

	public AttendedTransferState getAttendedTransferState() {
		return attendedTransferState;
	}

	public void setAttendedTransferState(
			AttendedTransferState attendedTransferState ) {
		this.attendedTransferState = attendedTransferState;
	}

	public enum TransferType {
		BLIND ( "blind" ), ATTENDED ( "attended" ), TOGGLE ( "toggle" ), UNKNOWN ( "unknown" );
		
		private final String str;

		private TransferType(String str) {
			this.str = str;
		}

		@JsonCreator
		public static TransferType fromString( String str ) {
			for(TransferType tt : TransferType.values()) {
				// equals is case-sensitive and accepts null, so "Blind" or null give UNKNOWN, not
				// an exception.
				if(tt.str.equals(str)) {
					return tt;
				}
			}
			return UNKNOWN;
		}
		
		@JsonValue
		@Override
		public String toString() {
			return str;
		}
	}

	public enum AttendedTransferState {
		COMPLETE ("complete"), CANCEL ("cancel"), PENDING ("pending"), UNKNOWN ("unknown");

		private final String str;

		private AttendedTransferState(String str) {
			this.str = str;
		}

		@JsonCreator
		public static AttendedTransferState fromString( String str ) {
			for(AttendedTransferState atst : AttendedTransferState.values()) {
				// Same lookup as TransferType: "pending" gives PENDING, while "PENDING" gives
				// UNKNOWN.
				if(atst.str.equals(str)) {
					return atst;
				}
			}
			return UNKNOWN;
		}
		
		@JsonValue
		@Override
		public String toString() {
			return str;
		}
	}
}
