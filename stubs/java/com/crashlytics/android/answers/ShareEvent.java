/* Stand-in for the Answers kit's ShareEvent (not served in a usable form). */
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent {

	public ShareEvent putMethod(String method) {
		attributes.put("method", method);
		return this;
	}

	public ShareEvent putContentType(String contentType) {
		attributes.put("contentType", contentType);
		return this;
	}
}
