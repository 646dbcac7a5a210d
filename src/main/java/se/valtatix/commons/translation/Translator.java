package se.valtatix.commons.translation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

import se.valtatix.commons.exceptions.TranslationException;
import se.valtatix.commons.util.StringUtils;

/**
 * Where this class is instantiated you need an MessageBundle of the following
 * structure:
 * 
 * /path/Messages.properties /path/Messages_sv.properties /path/Messages_en.properties
 * 
 * where each contains the default messages and translations for their
 * respective locales.
 */
public final class Translator {

	/** The swedish locale. We use this as the default locale. */
	public static final Locale DEFAULT_LOCALE = new Locale("sv");

	private final Map<Locale, ResourceBundle> bundles = new HashMap<Locale, ResourceBundle>();

	/** The value to pass to getBundle(). */
	private final String bundleName;

	/**
	 * Constructs a translator out of the base name of a resource bundle.
	 * 
	 * @param bundleName
	 *            the base name of bundle
	 */
	public Translator(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * This method is internal. Blank or missing translations fall back to the
	 * default locale.
	 */
	private String translate(Locale locale, Translatable key) {

		String string;
		try {
			string = getBundle(locale).getString(key.getKey());
			if (StringUtils.isBlank(string)) {
				string = getBundle(Translator.DEFAULT_LOCALE).getString(key.getKey());
			}
		} catch (MissingResourceException mre) {
			if (Translator.DEFAULT_LOCALE.equals(locale)) {
				throw mre;
			}
			string = translate(Translator.DEFAULT_LOCALE, key);
		}
		return string;
	}

	/**
	 * This method is internal.
	 */
	private String translate(Locale locale, Translatable key, Object... arguments) {
		// The arguments fill MessageFormat placeholders, so a literal apostrophe in a translation
		// must be doubled.
		return MessageFormat.format(translate(locale, key), arguments);
	}

	private String translateEscapeJSON(Locale locale, Translatable key) {
		return StringEscapeUtils.escapeJson(translate(locale, key));
	}

	private String translateEscapeJSON(Locale locale, Translatable key, Object... arguments) {
		return StringEscapeUtils.escapeJson(translate(locale, key, arguments));
	}

	public Set<String> keySet(Locale locale) {
		return getBundle(locale).keySet();
	}

	private ResourceBundle getBundle(Locale locale) {
		// The cache is a plain HashMap with no synchronisation, so concurrent first lookups of a
		// locale may load its bundle more than once.
		if (!bundles.containsKey(locale)) {
			// The custom control reads bundles as UTF-8 and makes Swedish the fallback instead of
			// the JVM default locale.
			bundles.put(locale, ResourceBundle.getBundle(bundleName, locale, DefaultResourceControl.INSTANCE));
		}

		return bundles.get(locale);
	}

	public Translatable createTranslatable(String key) {
		return new Translatable() {
			@Override
			public String getKey() {
				return key;
			}

			@Override
			public String trJSON(Locale locale, Object... arguments) {
				return translateEscapeJSON(locale, this, arguments);
			}

			@Override
			public String trJSON(Locale locale) {
				return translateEscapeJSON(locale, this);
			}

			@Override
			public String tr(Locale locale, Object... arguments) {
				return translate(locale, this, arguments);
			}

			@Override
			public String tr(Locale locale) {
				return translate(locale, this);
			}

			@Override
			public String toString() {
				// This throws on purpose, so that string concatenation cannot bypass translation.
				throw new TranslationException(
						"Calling toString on a translatable object is not valid, to get a string you must go through one of the 'tr' methods.");
			}
		};
	}

	private static class DefaultResourceControl extends ResourceBundle.Control {
		private static final ResourceBundle.Control INSTANCE = new DefaultResourceControl();

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			// Returning null for the default locale ends the fallback chain there.
			return Translator.DEFAULT_LOCALE.equals(locale) ? null : Translator.DEFAULT_LOCALE;
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
				throws IllegalAccessException, InstantiationException, IOException {
			// Reads the properties file as UTF-8
			InputStream stream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
			PropertyResourceBundle bundle = null;
			if (stream != null) {
				try {
					bundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
				} finally {
					stream.close();
				}
			}
			// A null result tells ResourceBundle that no bundle exists for this locale, so it goes
			// on to the parent or fallback.
			return bundle;
		}
	}
}
