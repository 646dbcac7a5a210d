package se.valtatix.api.internal.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import se.valtatix.api.internal.PhoneNumberUtils;

public class PhoneNumberDTO implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final String mE164number;

	@SuppressWarnings("unused")
	private PhoneNumberDTO()
	{
		// Private no-arg constructor for frameworks; delegates with null, so the result depends on
		// what convertToE164 does with null.
		this(null);
	}

	public PhoneNumberDTO(String number)
	{
		// Normalised once at construction; the field is final, so the number cannot change
		// afterwards.
		mE164number = PhoneNumberUtils.convertToE164(number);
	}

	/**
	 * You should use {@link PhoneNumberDTO#getUnknown()} instead.
	 * @see PhoneNumberDTO#getUnknown()
	 * @deprecated Not Type Safe, returns a primitive instead of an Object
	 */
	@Deprecated
	public boolean isUnknown()
	{
		return getUnknown();
	}

	public Boolean getUnknown()
	{
		// A number counts as unknown exactly when normalisation produced null.
		return mE164number == null;
	}

	/**
	 * The whole object serializes as this bare string, or null.
	 */
	@JsonValue
	public String getE164()
	{
		return mE164number;
	}
}
