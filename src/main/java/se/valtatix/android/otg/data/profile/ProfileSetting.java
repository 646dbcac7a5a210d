/*
 * Base model for one profile setting entry: a title, help text, a type tag, the profile it reads
 * from, and the list of profiles a change applies to. getValue turns the type into display text by
 * reading the matching profile field and mapping codes and flags to localized strings from the
 * given context. Flags for enabled state and a right arrow, both starting true, and a group type
 * starting null are only stored and returned here.
 */
package se.valtatix.android.otg.data.profile;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.ProfileHelper;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.ProfileParallelCallsDTO;
import se.valtatix.api.internal.dto.ProfileSpokenNotificationDTO;

public class ProfileSetting {
	/**
	 * Selects which profile field getValue reads; some types have no branch there and yield null.
	 */
	public enum ProfileSettingType {
		DESCRIPTION,
		AVAILABILITY,
		DEFAULT_DURATION,
		PRIORITY,
		PLUS_ID,
		PREDEFINED_OPERATOR_NOTE,
		DIRECT_CALL_REDIRECT,
		BUSY_CALL_REDIRECT,
		DELAYED_CALL_REDIRECT,
		ERROR_CALL_REDIRECT,
		TITLE,
		HELP_TEXT,
		RECORD_CALLS,
		INCOMING_CALLS,
		CALLERID_FIXED,
		CALLERID_MOBILE,
		REMOVE,
		MEX_DELAY,
		TERM_MEX,
		REFER_ANNOUNCE_SOUND,
		REFER_ANNOUNCE_ENDTIME,
		REFER_ANNOUNCE_ACTION,
		REFER_ANNOUNCE_GREETING, 
		INCOMING_CALLS_BETA, 
		INCOMING_CALLS_BETA_DELAYED_REDIRECT, 
		INCOMING_CALLS_BETA_BUSY_REDIRECT, 
		INCOMING_CALLS_BETA_PARALELL_CALLS, 
		INCOMING_CALLS_BETA_INCOMING_CALLS_HANDLING, 
		INCOMING_CALLS_BETA_CALL_MOBILE_DIRECTLY, 
		SECONDS_OF_DELAY_BEFORE_REDIRECT, 
		NOTIFICATIONS,
		CALLERID,
		ADD_PROFILE_CONTROL;
	}
	
	private String mSettingTitle;
	private ProfileDTO mProfile;
	private ProfileSettingType mSettingType;
	private String mHelpText;
	/**
	 * Profiles a change to this setting applies to. Each constructor leaves it non-null, and it
	 * defaults to a one-element list holding mProfile.
	 */
	private List<ProfileDTO> mProfiles;
	private boolean mEnabled = true;
	private boolean mRightIcon = true;
	private ProfileHelper.GroupType mGroupType = null; 

	/**
	 * Always builds a fresh one-element list holding profile as the affected profiles.
	 */
	public ProfileSetting(String settingTitle, String helpText, ProfileSettingType settingType, ProfileDTO profile) {
		this.mProfile = profile;
		this.mSettingType = settingType;
		this.mHelpText = helpText;
		this.mSettingTitle = settingTitle;
		this.mProfiles= new LinkedList<ProfileDTO>();
		this.mProfiles.add(profile);
	}
	
	/**
	 * Uses the given list as is when non-null, so an empty list stays empty and mProfile need not
	 * be in it. Only null falls back to the single profile.
	 */
	public ProfileSetting(String settingTitle, String helpText, ProfileSettingType settingType, ProfileDTO profile, List<ProfileDTO> profiles) {
		this.mProfiles=profiles;
		this.mProfile = profile;
		this.mSettingType = settingType;
		this.mHelpText = helpText;
		this.mSettingTitle = settingTitle;
		
		if (this.mProfiles == null) {
			this.mProfiles= new LinkedList<ProfileDTO>();
			this.mProfiles.add(profile);
		}
	}
	
	public String getTitle() {
		return mSettingTitle;
	}
	
	public ProfileSettingType getSettingType() {
		return mSettingType;
	}
	
	public String getHelpText() {
		return mHelpText;
	}
	
	/**
	 * Returns null for types with no text of their own, such as TITLE, HELP_TEXT, NOTIFICATIONS
	 * and the INCOMING_CALLS_BETA_ sub-types. It also returns null when the source field is null
	 * for availability, priority, plus id and the redirects.
	 */
	public String getValue(Context context) {
		String s = null;
		switch (mSettingType) {
			case DESCRIPTION:
				s = mProfile.getDescription();
				break;
			case AVAILABILITY:
				if (mProfile.getAvailable() != null)
					s = (mProfile.getAvailable() ? context.getString(R.string.profile_setting_availability_available) : context.getString(R.string.profile_setting_availability_unavailable));
				break;
			case DEFAULT_DURATION:
				s = mProfile.getDefaultDuration();
				break;
			case PRIORITY:
				// Priority is a numeric code: 50 reads as normal, 25 as high and any other number
				// as low, so a priority of 10 shows the low string. A null priority leaves the
				// result null rather than low.
				String priority = context.getString(R.string.profile_setting_priority_low);
				if (mProfile.getPriority() != null) {

					if (mProfile.getPriority() == 50) {
						priority = context.getString(R.string.profile_setting_priority_normal);
					}
					else if (mProfile.getPriority() == 25) {
						priority = context.getString(R.string.profile_setting_priority_high);
					}
					s = priority;
				}
				break;
			case PLUS_ID:
				if (mProfile.getPlusId() != null)
					s = mProfile.getPlusId().toString(); 
				break;
			case PREDEFINED_OPERATOR_NOTE:
				s = mProfile.getOperatorNote();
				break;
			case DIRECT_CALL_REDIRECT:
				// Each redirect type shows the number of its redirect entry, or null when that
				// entry is absent.
				if (mProfile.getCallForwarding().getRedirect() != null)
					s = mProfile.getCallForwarding().getRedirect().getNumber();
				
				break;
			case BUSY_CALL_REDIRECT:
				if (mProfile.getCallForwarding().getBusyRedirect() != null)
					s = mProfile.getCallForwarding().getBusyRedirect().getNumber();
				break;
			case DELAYED_CALL_REDIRECT:
				if (mProfile.getCallForwarding().getDelayedRedirect() != null)
					s = mProfile.getCallForwarding().getDelayedRedirect().getNumber();
				break;
			case ERROR_CALL_REDIRECT:
				if (mProfile.getCallForwarding().getErrorRedirect() != null)
					s = mProfile.getCallForwarding().getErrorRedirect().getNumber();
				break;	
			case TITLE:
				break;
			case HELP_TEXT:
				break;
			case RECORD_CALLS:
				s = (mProfile.getRecordCalls() ? context.getString(R.string.yes) : context.getString(R.string.no));
				break;
			case CALLERID_FIXED:
				s = ProfileHelper.getCallerIdForFixed(context, mProfile, null);
				break;
			case CALLERID_MOBILE:
				s = ProfileHelper.getCallerIdForMobile(context, mProfile, null);
				break;				
			case INCOMING_CALLS:
				// BOTH, MOBILE and FIXED map to their strings; any other parallel call type gives
				// an empty string.
				s = (mProfile.getParallelCalls().getParallelCallType() == ProfileParallelCallsDTO.ParallelCallType.BOTH) ? 
						context.getString(R.string.profile_setting_mobile_and_fixed) : 
							mProfile.getParallelCalls().getParallelCallType() == ProfileParallelCallsDTO.ParallelCallType.MOBILE ? context.getString(R.string.profile_setting_mobile_telephone) : 
								mProfile.getParallelCalls().getParallelCallType() == ProfileParallelCallsDTO.ParallelCallType.FIXED ? context.getString(R.string.profile_setting_fixed_telephone) : "";
				break;
			case MEX_DELAY:
				// String concatenation renders the delay as text, so 15 becomes "15".
				s = ""+mProfile.getParallelCalls().getMexDelay();
				break;
			case TERM_MEX:
				// Only an explicit true shows the only-MEX text; null and false both show the
				// as-fixed text.
				s = (mProfile.getParallelCalls().getLetThroughMexCalls()!= null && mProfile.getParallelCalls().getLetThroughMexCalls()) ? context.getString(R.string.profile_setting_term_mex_only_mex) :
					context.getString(R.string.profile_setting_term_mex_as_fixed);
				break;
			case REMOVE:
				s = "";
				break;
			case REFER_ANNOUNCE_SOUND:
				// Shows the literal NONE when there is no entry, otherwise the entry description
				// in single quotes, such as 'Lunch'.
				s = (mProfile.getSpokenNotification().getReferEntry() == null ? "NONE" : 
					"'"+mProfile.getSpokenNotification().getReferEntry().getDescription()+"'");
				break;
			case REFER_ANNOUNCE_ENDTIME:
				s = (mProfile.getSpokenNotification().getAnnounceReferUntilTime() != null && mProfile.getSpokenNotification().getAnnounceReferUntilTime()) ? context.getString(R.string.yes) : context.getString(R.string.no);
				break;
			case REFER_ANNOUNCE_ACTION:
				// NOOP, LOOP and HANGUP map to the follow, repeat and hang-up strings; other
				// action types give an empty string.
				s = (mProfile.getSpokenNotification().getReferActionType() == ProfileSpokenNotificationDTO.ReferActionType.NOOP) ?
						context.getString(R.string.profile_setting_follow_redirect) : 
					mProfile.getSpokenNotification().getReferActionType() == ProfileSpokenNotificationDTO.ReferActionType.LOOP ?
							context.getString(R.string.profile_setting_repeat_announce_sound) : 
						mProfile.getSpokenNotification().getReferActionType() == ProfileSpokenNotificationDTO.ReferActionType.HANGUP ?
							context.getString(R.string.profile_setting_hang_up) : "";
				break;
			case REFER_ANNOUNCE_GREETING:
				// FIRSTNAME and BOTH get their own strings, and every other phrase type falls back
				// to the standard phrase.
				s = (mProfile.getSpokenNotification().getReferPhraseType() == ProfileSpokenNotificationDTO.ReferPhraseType.FIRSTNAME) ?
						context.getString(R.string.firstname) : 
						mProfile.getSpokenNotification().getReferPhraseType() == ProfileSpokenNotificationDTO.ReferPhraseType.BOTH ?
							context.getString(R.string.first_and_lastname) : context.getString(R.string.standard_phrase);
				break;
			case SECONDS_OF_DELAY_BEFORE_REDIRECT:
				s = ""+mProfile.getCallForwarding().getSecondsOfDelay();
				break;
			case INCOMING_CALLS_BETA:
				s = "";
				break;
			case NOTIFICATIONS:
				break;
			case CALLERID:
				break;
			case ADD_PROFILE_CONTROL:
				break;
				
		}
		return s;
	}
	
	
	
	/**
	 * Returns the stored list itself, so callers that modify it change this setting's affected
	 * profiles.
	 */
	public List<ProfileDTO> getAffectedProfiles() {
		return mProfiles;
	}

	public ProfileDTO getProfile() {
		return mProfile;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}

	public boolean hasRightArrow() {
		return mRightIcon;
	}

	public void setRightArrow(boolean mRightIcon) {
		this.mRightIcon = mRightIcon;
	}

	public void setGroupType(ProfileHelper.GroupType groupType) {
		this.mGroupType = groupType;		
	}

	public ProfileHelper.GroupType getGroupType() {
		return mGroupType;
	}
}
