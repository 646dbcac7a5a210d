/*
 * Describes a phone number by its raw digits, country code, national format and prefix. A
 * NumberType classification reads and writes fixed lowercase strings and falls back to UNKNOWN for
 * anything unrecognised.
 */
package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public class NumberDTO implements Serializable
{
	private String number;
	private String countryCode;
	private NumberType type;
	private String nationalFormat;
	private String prefix;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public NumberType getType() {
		return type;
	}

	public void setType(NumberType type) {
		this.type = type;
	}

	public String getNationalFormat() {
		return nationalFormat;
	}

	public void setNationalFormat(String nationalFormat) {
		this.nationalFormat = nationalFormat;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	public enum NumberType
	{
		FUNCTION("function"),
		MISSING_CONTEXT("missing_context"),
		E164("e164"),
		NOT_A_NUMBER("not_a_number"),
		UNKNOWN("unknown");

		/**
		 * The JSON form. Each value equals the lowercased constant name, which is why fromString
		 * can find the constant by uppercasing its input.
		 */
		private final String str;

		private NumberType(String str)
		{
			this.str = str;
		}

		@JsonCreator
		public static NumberType fromString(String str)
		{
			// Starting at UNKNOWN means the empty catch leaves UNKNOWN when valueOf throws for
			// unmatched text such as "mobile". By contrast, "missing_context" uppercases to
			// MISSING_CONTEXT.
			NumberType ret = UNKNOWN;
			try {
				ret = NumberType.valueOf(str.toUpperCase());
			} catch (IllegalArgumentException e) { }
			return ret;
		}

		@JsonValue
		public String toString()
		{
			return str;
		}
	}
}
