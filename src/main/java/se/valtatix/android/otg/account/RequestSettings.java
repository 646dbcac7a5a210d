/*
 * Mutable holder for the options of one request to the internal API. It carries the action's cache
 * type, a RequestConfig, the tag that identifies the request, and flags for caching the result or
 * reading it from cache. It also carries a response time, an entity key, an attached object of any
 * type and an update flag. It has no logic: every field has a plain getter and setter.
 */
package se.valtatix.android.otg.account;

import se.valtatix.android.otg.account.InternalApiDataService.CacheType;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class RequestSettings {

	/**
	 * Intent extra key for the request tag; InternalApiDataReceiver reads it and treats a tag
	 * containing ":FAILED" as a failed request.
	 */
	public static final String REQUEST_TAG = "REQUEST_TAG";
	/**
	 * Both constructors overwrite type, requestConfig and requestTag, so these defaults only show
	 * through for the other fields.
	 */
	private CacheType type = CacheType.UNSPECIFIED;
	private RequestConfig requestConfig = null;
	private boolean cacheThis = false;
	private String requestTag = "";
	private boolean fetchFromCache = false;
	private long responseTime = 0;
	private EntityKey<?> mExtensionKey = null;
	/**
	 * Stored as Object, so a caller of getAppendedData must cast to whatever type was put in.
	 */
	private Object appendedData = null;
	private boolean update = false;

	/**
	 * cacheThis and fetchFromCache stay false here until their setters are called.
	 */
	public RequestSettings(CacheType action, RequestConfig requestConfig, String requestTag) {
		this.type = action;
		this.requestConfig = requestConfig;
		this.requestTag = requestTag;
	}

	/**
	 * Sets every field the three-argument constructor sets, plus both cache flags. Response time,
	 * key, attached data and the update flag keep their defaults: 0, null, null and false.
	 */
	public RequestSettings(CacheType action, boolean cacheThis, RequestConfig requestConfig, String requestTag, boolean fetchFromCache) {
		this.type = action;
		this.cacheThis = cacheThis;
		this.requestConfig = requestConfig;
		this.requestTag = requestTag;
		this.fetchFromCache = fetchFromCache;
	}

	public boolean isCacheThis() {
		return cacheThis;
	}

	public void setCacheThis(boolean cacheThis) {
		this.cacheThis = cacheThis;
	}

	public boolean isFetchFromCache() {
		return fetchFromCache;
	}

	public void setFetchFromCache(boolean fetchFromCache) {
		this.fetchFromCache = fetchFromCache;
	}

	public void setRequestConfig(RequestConfig requestConfig) {
		this.requestConfig = requestConfig;
	}

	public RequestConfig getRequestConfig() {
		return this.requestConfig;
	}

	public void setType(CacheType action) {
		this.type = action;
	}

	public CacheType getType() {
		return this.type;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;

	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setRequestTag(String inRequestKey) {
		this.requestTag = inRequestKey;
	}

	public String getRequestTag() {
		return requestTag;
	}

    public void setKey(EntityKey<?> key) {
		mExtensionKey = key;
	}

	public EntityKey<?> getKey() {
		return mExtensionKey;
	}

	public void setAppendData(Object appendData) {
		this.appendedData = appendData;
	}

	public Object getAppendedData() {
		return appendedData;
	}

    public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isUpdate() {
		return update;
	}
}
