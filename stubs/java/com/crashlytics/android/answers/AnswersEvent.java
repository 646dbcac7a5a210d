/* Stand-in for the Answers kit's event base (not served in a usable form): an event's attributes, in order. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class AnswersEvent {

	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	@Override
	public String toString() {
		return getClass().getSimpleName() + attributes;
	}
}
