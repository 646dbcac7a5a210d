/*
 * Carries a profile-change push notice between a Java object and its JSON payload. The public
 * constructor builds it from values, the package-private one rebuilds it from received JSON, and
 * getData writes the same keys back out, so the two directions must agree on key names and the
 * end-time format. The end time is optional in both directions and travels as text in the iso8601
 * pattern, while internalClone copies the fields one by one.
 */
package se.valtatix.api.internal.tpn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.api.internal.dto.ClientDTO;

public class ProfileChangeNotice extends AbstractPushNotice
{
	public static final String SOURCEKEY = "sourcekey";
	public static final String PROFILEKEY = "profilekey";
	public static final String DESCRIPTION = "description";
	public static final String OPERATORNOTE = "operatornote";
	public static final String ENDTIME = "endtime";

	/**
	 * Each notice has its own formatter for parsing and formatting. The trailing Z writes and
	 * expects a numeric offset such as +0100.
	 */
	private final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private String sourceEntityKey;
	private String profileEntityKey;
	private String description;
	private String operatorNote;
	private Date endTime;

	public ProfileChangeNotice(String sourceEntityKey, String profileEntityKey, String description, String operatorNote, Date endTime)
	{
		this.sourceEntityKey = sourceEntityKey;
		this.profileEntityKey = profileEntityKey;
		this.description = description;
		this.operatorNote = operatorNote;
		this.endTime = endTime;
	}

	ProfileChangeNotice(JSONObject data) throws JSONException
	{
		// These four keys are required: getString throws JSONException when one is absent, so only
		// endtime may be left out.
		sourceEntityKey = data.getString(SOURCEKEY);
		profileEntityKey = data.getString(PROFILEKEY);
		description = data.getString(DESCRIPTION);
		operatorNote = data.getString(OPERATORNOTE);
		if (data.has(ENDTIME))
		{
			try
			{
				endTime = (iso8601).parse(data.getString(ENDTIME));
			}
			catch (ParseException e)
			{
				// Wraps the parse failure so that callers see one exception type for any bad
				// payload.
				throw new JSONException(e);
			}
		}
	}

	@Override
	public JSONObject getData(ClientDTO.ClientType clientType) throws JSONException
	{
		// clientType is not consulted, so every client gets the same payload.
		JSONObject data = new JSONObject();

		data.put(SOURCEKEY, sourceEntityKey);
		data.put(PROFILEKEY, profileEntityKey);
		data.put(DESCRIPTION, description);
		data.put(OPERATORNOTE, operatorNote);
		if (endTime != null)
		{
			data.put(ENDTIME, iso8601.format(endTime));
		}

		return data;
	}

	public String getSourceEntityKey()
	{
		return sourceEntityKey;
	}

	public void setSourceEntityKey(String sourceEntityKey)
	{
		this.sourceEntityKey = sourceEntityKey;
	}

	public String getProfileEntityKey()
	{
		return profileEntityKey;
	}

	public void setProfileEntityKey(String profileEntityKey)
	{
		this.profileEntityKey = profileEntityKey;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOperatorNote()
	{
		return operatorNote;
	}

	public void setOperatorNote(String operatorNote)
	{
		this.operatorNote = operatorNote;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	@Override
	protected AbstractPushNotice internalClone()
	{
		// Passes the same Date object, so the clone and the original share it and a change made
		// through one shows in the other.
		return new ProfileChangeNotice(sourceEntityKey, profileEntityKey, description, operatorNote, endTime);
	}

}
