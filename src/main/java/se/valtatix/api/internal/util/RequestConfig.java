package se.valtatix.api.internal.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * RequestConfig
 * <p>
 * {@code all}                -> Return all known values,
 * {@code live}               -> Return all known values that can be changed on the fly (queue membership, forwarding, et.al),
 * {@code contact}            -> Return all contact information,
 * {@code statistsics}        -> Return a statistics summary (use caution),
 * {@code settings}           -> Return all settings,
 * 
 */
public class RequestConfig
{
	/** Basic request to return all values */
	public static final RequestConfig EVERYTHING = new RequestConfig(RequestParam.ALL, RequestParam.CONTACT);

	/** Bare version of data, without any extra parameters */
	public static final RequestConfig ABBREVIATED = new RequestConfig();

	/** Requested parameters (from the RequestParam list) */
	private final Set<RequestParam> mParam;

	/**
	 * Construct a request config object
	 * 
	 * @param include
	 *            comma separated list of parameters
	 */
	public RequestConfig(String include)
	{
		// This set is unmodifiable, while the varargs constructor builds a mutable one. Neither is
		// exposed for writing.
		mParam = RequestParam.fromRequest(include);
	}

	/**
	 * Construct a request config object
	 * 
	 * @param params
	 *            unwrapped
	 */
	public RequestConfig(RequestParam... params)
	{
		mParam = new HashSet<RequestParam>();

		for (RequestParam rp : params)
		{
			mParam.add(rp);
		}
	}

	/**
	 * Check if this config has the given RequestParam
	 * 
	 * @param rp
	 *            RequestParam to check for
	 */
	public boolean has(RequestParam rp)
	{
		return mParam.contains(rp);
	}

	@Override
	public String toString()
	{
		// An empty config gives an empty string. Otherwise the trailing comma is removed, e.g.
		// {LIVE, CONTACT} gives "live,contact" in HashSet order.
		String result = "";

		if (!mParam.isEmpty())
		{
			StringBuilder sb = new StringBuilder();

			for (RequestParam requestParam : mParam)
			{
				sb.append(requestParam.toString()).append(",");
			}

			result = sb.substring(0, sb.length() - 1);
		}

		return result;
	}

	private Set<RequestParam> getParam()
	{
		return mParam;
	}

	// -------------------------------------------------------------------------------------
	//
	// ::: Enumerations. :::
	//
	// -------------------------------------------------------------------------------------
	public enum RequestParam 
	{
		/** Data that is changed often (queue membership, operator status, call forwarding, DND, et.al) */
		LIVE("live"),
		
		/** Contact Information */
		CONTACT("contact"),
		
		/** All values */
		ALL("all"),

		/** Statistic information */
		STATISTICS("statistsics"),

		/** Settings */
		SETTINGS("settings"),
		
		/**
		 * The empty text means that fromString("") matches UNKNOWN.
		 */
		UNKNOWN ("");
		
		private final String mParamText;

		private RequestParam(String paramText)
		{
			mParamText = paramText;
		}
		
		@JsonCreator
		public static RequestParam fromString(String value)
		{
			for (RequestParam param : RequestParam.values())
            {
                if (param.mParamText.equals(value))
                {
                    return param;
                }
            }
			return UNKNOWN;
		}
		
		private static Set<RequestParam> fromRequest(String include)
		{
			Set<RequestParam> set = new HashSet<RequestParam>();

			if (include != null && include.length() != 0)
			{
				// Items are not trimmed, so "live, contact" keeps only LIVE. Unknown and empty
				// items are dropped without any error.
				String[] params = include.split(",");

				for (String p : params)
				{
					RequestParam lookup = fromString(p);

					if (lookup != UNKNOWN)
					{
						set.add(lookup);
					}
				}
			}

			return Collections.unmodifiableSet(set);
		}

		@Override
		@JsonValue
		public String toString()
		{
			return mParamText;
		}
	}

}
