package se.valtatix.api.internal.util;

/**
 * An action on one SIM card of a mobile subscription, sent as the "action" query parameter. The
 * parameter carries the constant name, e.g. "BLOCK".
 */
public enum SubscriptionAction
{
	/** Blocks the SIM card (sets it as blocked). */
	BLOCK,

	/** Lifts a block on the SIM card. */
	UNBLOCK,

	/** Resets the roaming data cut-off of the SIM card. */
	RESET_ROAMING_CUTOFF
}
