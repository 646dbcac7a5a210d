/*
 * Supplies one shared ObjectMapper to the JAX-RS Jackson provider for every type. It omits null
 * fields when writing, ignores unknown JSON properties when reading, and uses a fixed date
 * pattern.
 */
package se.valtatix.android.otg.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class JacksonConfigurator implements ContextResolver<ObjectMapper>
{
    /**
     * Gives milliseconds and a numeric zone offset such as +0100.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final ObjectMapper mObjectMapper = new ObjectMapper();

    public JacksonConfigurator()
    {
        mObjectMapper.setDateFormat(new SimpleDateFormat(FORMAT));
        mObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ObjectMapper getContext(Class<?> type)
    {
        return mObjectMapper;
    }
}
