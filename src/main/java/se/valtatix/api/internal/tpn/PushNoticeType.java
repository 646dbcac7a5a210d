/*
 * Maps each kind of push notice to the text tag used on the wire and to the notice class that
 * carries it, with a lookup in each direction. Both lookups scan the constants in declaration
 * order and fall back to UNKNOWN, whose class is null.
 */
package se.valtatix.api.internal.tpn;

public enum PushNoticeType
{
	CHAT_NEW_MESSAGE("chat_newmessage", ChatNewMessageNotice.class),
	CHAT_MESSAGE_READ("chat_messageread", ChatMessageReadNotice.class),
	CHAT_UPDATED_NAME("chat_updatename", ChatUpdateNameNotice.class),
	CHAT_ADD_USER("chat_adduser", ChatAddUserNotice.class),
	CHAT_REM_USER("chat_remuser", ChatRemoveUserNotice.class),
	CONTACT("contact_updated", ContactUpdatedNotice.class),
	VOICEMAIL("voicemail", MWINotice.class),
	VOICEMAIL_SHARED("voicemail_shared", MWISharedNotice.class),
	MISSED_CALL("call_missed", CallNotice.class),
	CALL_CONTACT("contact", CallContactNotice.class),
	REACHABLE("reachable", ReachableNotice.class),
	LAST_QUEUE_MEMBER("last_queue_member", LastQueueMemberNotice.class),
	DEBUG_MODE("debug", DebugNotice.class),
	PROFILE("profile", ProfileChangeNotice.class),
	UNKNOWN("unknown", null);

	private final String mText;
	private final Class<? extends AbstractPushNotice> mClass;

	public static PushNoticeType fromText(String str)
	{
		for (PushNoticeType type : values())
		{
			// A null or unmatched tag never equals any mText, so the loop ends and UNKNOWN is
			// returned.
			if (type.mText.equals(str))
			{
				return type;
			}
		}

		return UNKNOWN;
	}

	public static PushNoticeType fromClass(Class<?> klass)
	{
		for (PushNoticeType type : values())
		{
			// Compares by identity, so a subclass of a listed notice class does not match, while a
			// null argument matches UNKNOWN itself.
			if (type.mClass == klass)
			{
				return type;
			}
		}

		return UNKNOWN;
	}

	private PushNoticeType(String text, Class<? extends AbstractPushNotice> klass)
	{
		mText = text;
		mClass = klass;
	}

	public String getText()
	{
		return mText;
	}

	public Class<? extends AbstractPushNotice> getNoticeClass()
	{
		return mClass;
	}
}
