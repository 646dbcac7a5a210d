/* Stand-in for the Answers kit's ContentViewEvent (not served in a usable form). */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {

	public ContentViewEvent putContentName(String contentName) {
		attributes.put("contentName", contentName);
		return this;
	}

	public ContentViewEvent putContentType(String contentType) {
		attributes.put("contentType", contentType);
		return this;
	}
}
