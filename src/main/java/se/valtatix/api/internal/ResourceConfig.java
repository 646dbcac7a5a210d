/*
 * Shared API constants: the JSON type-id property name, a UTF-8 JSON media type and a timestamp
 * pattern.
 */
package se.valtatix.api.internal;

public class ResourceConfig {
	
	public static final String DTO_SUBTYPE = "DTOSubtype";
	public static final String APPLICATION_JSON_UTF8 = "application/json;charset=utf-8";


    public static final String ISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private ResourceConfig() {
	}
}
