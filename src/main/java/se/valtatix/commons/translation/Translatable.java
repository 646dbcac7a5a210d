package se.valtatix.commons.translation;

import java.util.Locale;

/**
 * A translation key that is turned into text only through one of the 'tr' methods.
 */
public interface Translatable {

	/**
	 * The key alone; text comes only from the tr and trJSON methods.
	 */
	public String getKey();

	/**
	 * The translation with the arguments filled in, escaped for use inside a JSON string.
	 */
	public String trJSON(Locale locale, Object... arguments);

	public String trJSON(Locale locale);

	/**
	 * The translation with the arguments filled in as MessageFormat placeholders.
	 */
	public String tr(Locale locale, Object... arguments);

	public String tr(Locale locale);
}
