/* Stand-in for the Answers kit's CustomEvent (not served in a usable form): a named event with attributes. */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

	public CustomEvent(String eventName) {
		attributes.put("eventName", eventName);
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}
}
