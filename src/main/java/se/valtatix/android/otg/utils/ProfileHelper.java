/*
 * Static helpers that turn a user's ProfileDTO list into display-ready groups and text.
 * getGroupsWithSameSettings buckets profiles by the group id of one chosen sub-setting, or by the
 * record-calls flag. The three-argument overload first pulls chosen profiles out into one-element
 * buckets. sort then turns the resulting map into an ordered list, with the group holding a plusId
 * 0 profile first and the largest group last. Other methods render a profile's duration and caller
 * id as localized strings through a Context, copy a profile field by field, join descriptions and
 * look profiles up by key; the class keeps no state of its own.
 */
package se.valtatix.android.otg.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileCallForwardingDTO;
import se.valtatix.api.internal.dto.ProfileCallerIdDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.ProfileParallelCallsDTO;
import se.valtatix.api.internal.dto.ProfileSpokenNotificationDTO;
import se.valtatix.api.internal.entity.ProfileEntityKey;

public class ProfileHelper {

    /**
     * Only CALL_FORWARD, PARALLELCALLS, REFER_ANNOUNCE, CALLER_ID and RECORD_CALLS have a branch
     * in getGroupsWithSameSettings; passing any of the other four constants there returns an empty
     * map.
     */
    public enum GroupType {
        CALL_FORWARD,               //Groups Profiles with same call forward settings
        PARALLELCALLS,              //Groups Profiles with same parallel forward settings
        REFER_ANNOUNCE,             //Groups Profiles with same refer and announcement settings
        INCOMING_CALLS_BETA,        //Groups Profiles with same incoming call settings (BETA stuff)
        NOTIFICATIONS,              //Groups Profiles with same notification settings (BETA stuff)
        CALLER_ID,                  //Groups Profiles with same caller id settings
        CALLER_ID_EDIT,             //Groups Profiles with same caller id without first settings (menu: when editing)
        MUL_CALLER_ID_EDIT,         //Groups Profiles with same caller id without first (menu: when editing multiple user)
        RECORD_CALLS                //Groups Profiles with record calls settings
    }

    /**
     * Groups profiles with same settings based on which group is selected
     * @param profiles Profiles of which will be grouped depending on GroupType
     * @param group Type of group to group by
     * @return a map of list with profiles
     */
    public static Map<String, List<ProfileDTO>> getGroupsWithSameSettings(
            List<ProfileDTO> profiles, GroupType group) {
        // Keys are the group id strings read from the chosen sub-setting, so profiles reporting
        // the same id share one list. HashMap means key order is not input order, while each list
        // keeps the input order of its profiles.
        Map<String, List<ProfileDTO>> groupedProfilesMap = new HashMap<String, List<ProfileDTO>>();

        List<ProfileDTO> tmpProfiles;
        //Loops through profiles and get the correct group based on groupType
        for(ProfileDTO dto : profiles) {
            // The group type is checked once per profile, and each branch follows the same
            // get-or-create, append, put pattern. Example: call-forward group ids A, B, A for
            // profiles p1, p2, p3 give {A=[p1, p3], B=[p2]}.
            if(group == GroupType.CALL_FORWARD){

                if(!groupedProfilesMap
                        .containsKey(dto.getCallForwarding().getGroupId())) {
                    tmpProfiles = new LinkedList<ProfileDTO>();
                }
                else {
                    tmpProfiles = groupedProfilesMap
                        .get(dto.getCallForwarding().getGroupId());
                }

                // Appending before the put works because an existing list is the same object
                // already stored in the map; the put only matters for a newly created list.
                tmpProfiles.add(dto);

                groupedProfilesMap.put(dto.getCallForwarding().getGroupId(),
                        tmpProfiles);
            }
            else if(group == GroupType.PARALLELCALLS) {

                if(!groupedProfilesMap
                        .containsKey(dto.getParallelCalls().getGroupId())) {
                    tmpProfiles = new LinkedList<ProfileDTO>();
                }
                else {
                    tmpProfiles = groupedProfilesMap
                            .get(dto.getParallelCalls().getGroupId());
                }

                tmpProfiles.add(dto);
                groupedProfilesMap.put(dto.getParallelCalls().getGroupId(),
                        tmpProfiles);

            }
            else if(group == GroupType.REFER_ANNOUNCE) {

                if(!groupedProfilesMap
                        .containsKey(dto.getSpokenNotification().getGroupId())) {
                    tmpProfiles = new LinkedList<ProfileDTO>();
                }
                else {
                    tmpProfiles = groupedProfilesMap
                            .get(dto.getSpokenNotification().getGroupId());
                }

                tmpProfiles.add(dto);
                groupedProfilesMap.put(dto.getSpokenNotification().getGroupId(),
                        tmpProfiles);

            }
            else if(group == GroupType.CALLER_ID) {

                if(!groupedProfilesMap
                        .containsKey(dto.getCallerId().getGroupId())) {
                    tmpProfiles = new LinkedList<ProfileDTO>();
                }
                else {
                    tmpProfiles = groupedProfilesMap
                            .get(dto.getCallerId().getGroupId());
                }

                tmpProfiles.add(dto);
                groupedProfilesMap.put(dto.getCallerId().getGroupId(),
                        tmpProfiles);

            }
            else if(group == GroupType.RECORD_CALLS) {

                // Record calls has no group id, so the key is the Boolean turned into text:
                // "true", "false", or "null" when the flag is unset, giving at most three groups.
                if(!groupedProfilesMap
                        .containsKey(dto.getRecordCalls() + "")) {
                    tmpProfiles = new LinkedList<ProfileDTO>();
                } else {
                    tmpProfiles = groupedProfilesMap
                            .get(dto.getRecordCalls() + "");
                }

                tmpProfiles.add(dto);

                groupedProfilesMap.put(dto.getRecordCalls() + "", tmpProfiles);
            }
        }

        // An empty profiles list returns an empty map; the list itself must be non-null because
        // the loop iterates it directly.
        return groupedProfilesMap;
    }

    /**
     * Groups profiles with same settings based on groupType.
     *
     * If showAsSeparateSetting is also sent in this function will insert
     * those profiles that is in list play as separated profile among
     * the rest of the grouped profiles.
     *
     * @param profiles
     * @param group
     * @param showAsSeparateSetting
     * @return a map with profiles grouped by GroupType.
     */
    public static Map<String, List<ProfileDTO>> getGroupsWithSameSettings(
            List<ProfileDTO> profiles, GroupType group,
            List<ProfileEntityKey> showAsSeparateSetting) {

        // Stays null when profiles is null, so callers of this overload must handle a null map in
        // that case.
        Map<String, List<ProfileDTO>> groupedProfilesMap = null;

        // Profiles are split into two lists so that the singled-out ones bypass grouping entirely.
        List<ProfileDTO> profilesToGroup = new LinkedList<ProfileDTO>();
        List<ProfileDTO> noneGroupedSettings = new LinkedList<ProfileDTO>();

        if (profiles != null) {
            Iterator<ProfileDTO> iter = profiles.iterator();
            while (iter.hasNext()) {
                ProfileDTO dto = iter.next();

                // A null showAsSeparateSetting sends every profile into normal grouping; otherwise
                // List.contains decides membership through ProfileEntityKey's equals.
                if (showAsSeparateSetting != null) {
                    if (showAsSeparateSetting.contains(dto.getKey()))
                        noneGroupedSettings.add(dto);
                    else
                        profilesToGroup.add(dto);

                } else {
                    profilesToGroup.add(dto);
                }
            }

            // Only profiles not singled out are grouped, so a separate profile never also appears
            // inside a shared group.
            groupedProfilesMap = getGroupsWithSameSettings(profilesToGroup,
                    group);

            iter = noneGroupedSettings.iterator();
            while (iter.hasNext()) {
                ProfileDTO dto = iter.next();

                List<ProfileDTO> tmpList = new LinkedList<ProfileDTO>();
                tmpList.add(dto);
                // Each singled-out profile gets its own one-element list keyed by its key's
                // toString, so it shows as a separate setting next to the shared groups; if that
                // text equals an existing group id, put replaces that group.
                groupedProfilesMap.put(dto.getKey().toString(), tmpList);
            }
        }

        return groupedProfilesMap;
    }

    /**
     * Sorts a map containing profiles into a correct order.
     * (Sets available profiles on top)
     * (Sets largest group on the bottom)
     * @param unsortedGroupedProfilesList with profiles list per string
     * @return List sorted after position 0 == on top and pos length == bottom
     */
    public static List<List<ProfileDTO>> sort(
            Map<String, List<ProfileDTO>> unsortedGroupedProfilesList) {

        // Returned as null when the input map is null.
        List<List<ProfileDTO>> sortedGroupedProfilesList = null;

        if (unsortedGroupedProfilesList != null) {
            // Starting at 1 with a strict less-than means a group only becomes largest if it has
            // at least two profiles and beats every earlier one. With only single-profile groups
            // nothing is moved to the bottom, and on a tie the first key met in HashMap order
            // wins.
            int sizeOfLargestGroup = 1;
            String keyOfLargestGroup = null;
            String keyOfAvailableGroup = null;

            sortedGroupedProfilesList = new LinkedList<List<ProfileDTO>>();

            // Find largest group and put the rest in tmp list
            for (String key : unsortedGroupedProfilesList.keySet()) {
                // Every group is added here in key-set order; the two moves below only reposition
                // the largest group and the available group.
                sortedGroupedProfilesList.add(unsortedGroupedProfilesList.get(key));

                if (sizeOfLargestGroup < unsortedGroupedProfilesList.get(key)
                        .size()) {
                    sizeOfLargestGroup = unsortedGroupedProfilesList.get(key)
                            .size();
                    keyOfLargestGroup = key;
                }

                Iterator<ProfileDTO> iter = unsortedGroupedProfilesList.get(key)
                        .iterator();
                while (iter.hasNext()) {
                    ProfileDTO dto = iter.next();
                    // A group containing any profile with plusId 0 is the available group, and if
                    // several groups contain one, the last key iterated wins. plusId must be
                    // non-null on every profile because intValue is called on it.
                    if (dto.getPlusId().intValue() == 0)
                        keyOfAvailableGroup = key;
                }
            }

            // Set the correct order for list elements
            if (keyOfLargestGroup != null) {
                // List.remove(Object) drops the first element equal to this list, and re-adding
                // puts it at the end. Example: groups X (3 profiles), Y (1, holding plusId 0) and
                // Z (2) end up as [Y, Z, X].
                sortedGroupedProfilesList.remove(unsortedGroupedProfilesList
                        .get(keyOfLargestGroup));
                sortedGroupedProfilesList.add(unsortedGroupedProfilesList
                        .get(keyOfLargestGroup));
            }
            // This compares strings by reference, not by equals. If no available group was found,
            // nothing is moved to the head.
            if (keyOfAvailableGroup != null && keyOfLargestGroup != keyOfAvailableGroup) {
                sortedGroupedProfilesList.remove(unsortedGroupedProfilesList
                        .get(keyOfAvailableGroup));
                // Index 0 puts the available group on top; when it is also the largest group it
                // stays at the bottom instead.
                sortedGroupedProfilesList.add(0, unsortedGroupedProfilesList
                        .get(keyOfAvailableGroup));
            }
        }

        return sortedGroupedProfilesList;
    }

    /**
     * Converts time type from standard time to
     * readable text string
     * @param context to the current activity
     * @param standardTime
     * @return converted and human readable time
     */
    public static String getReadableTime(Context context, String standardTime) {
        // Starts empty so a FIXED time with all four parts zero returns an empty string.
        String text = "";
        // standardTime must be non-null and in ProfileTime's semicolon format, since
        // parseTimeString splits and parses it directly.
        ProfileTime profileTime = ProfileTime.parseTimeString(standardTime);

        //INDEFINITE
        if(profileTime.getProfileTimeType() == ProfileTime.ProfileTimeType.INDEFINITE){
            text = context.getString(R.string.indefinite);
        }
        //FIXED
        else if(profileTime.getProfileTimeType() == ProfileTime.ProfileTimeType.FIXED){

            int weeks   = profileTime.getWeeks();
            int days    = profileTime.getDays();
            int hours   = profileTime.getHours();
            int minutes = profileTime.getMinutes();

            // Each non-zero part appends its number, the localized unit and a space, so the text
            // ends with a trailing space. Example: "1;2;0;3;0" yields 2 and the weeks string, then
            // 3 and the hours string, each followed by a space.
            if(weeks != 0){
                text += weeks+" "+context.getString(R.string.weeks)+" ";
            }
            if(days != 0){
                text += days+" "+context.getString(R.string.days)+" ";
            }
            if(hours != 0){
                text += hours+" "+context.getString(R.string.hours)+" ";
            }
            if(minutes != 0){
                text += minutes+" "+context.getString(R.string.minutes)+" ";
            }

        }
        //RELATIVE
        else if(profileTime.getFixedType() == ProfileTime.FixedType.MONDAY)
        {
            // Reached for RELATIVE times whose fixed type is MONDAY; a relative time's hours and
            // minutes are not included in the text.
            text = context.getString(R.string.until_monday);
        }
        else{
            // Every remaining case lands here: RELATIVE with NEXT_WEEKDAY or with no fixed type,
            // and also a time whose type is UNKNOWN or null because parsing did not recognise the
            // first field.
            text = context.getString(R.string.until_next_weekday);
        }

        return text;
    }

    /**
     * Copies profile into a new ProfileDTO
     * @param profile
     * @return
     */
    public static ProfileDTO copyProfile(ProfileDTO profile) {
        // Builds a new ProfileDTO field by field. The nested caller id, call forwarding and spoken
        // notification objects are created fresh, while main numbers, redirects and enum values
        // are passed across as the getters return them.
        ProfileDTO profileCopied = new ProfileDTO();
        if (profile.getActive() != null) {
            profileCopied.setActive(Boolean
                    .valueOf(profile.getActive().booleanValue()));
        }
        if (profile.getAvailable() != null) {
            profileCopied.setAvailable(profile
                    .getAvailable().booleanValue());
        }
        if (profile.getCallerId() != null) {
            ProfileCallerIdDTO callerId = new ProfileCallerIdDTO();
            // Caller id type and main number are carried over for both the fixed and the mobile
            // setting, which is all that getCallerIdForFixed and getCallerIdForMobile read.
            callerId.setFixedCallerIdType(profile.getCallerId()
                    .getFixedCallerIdType());
            callerId.setMexCallerIdType(profile.getCallerId()
                    .getMexCallerIdType());
            callerId.setFixedMainNumber(profile.getCallerId()
                    .getFixedMainNumber());
            callerId.setMexMainNumber(profile.getCallerId().getMexMainNumber());
            profileCopied.setCallerId(callerId);
        }
        if (profile.getCallForwarding() != null) {
            ProfileCallForwardingDTO callForwarding = new ProfileCallForwardingDTO();
            callForwarding.setBusyRedirect(profile.getCallForwarding()
                    .getBusyRedirect());
            callForwarding
                    .setRedirect(profile.getCallForwarding().getRedirect());
            callForwarding.setErrorRedirect(profile.getCallForwarding()
                    .getErrorRedirect());
            callForwarding.setDelayedRedirect(profile.getCallForwarding()
                    .getDelayedRedirect());
            callForwarding
                    .setSecondsOfDelay(profile.getCallForwarding()
                            .getSecondsOfDelay() != null ? new Integer(profile
                            .getCallForwarding().getSecondsOfDelay()
                            .intValue()) : null);
            profileCopied.setCallForwarding(callForwarding);
        }
        profileCopied.setDefaultDuration(profile.getDefaultDuration() != null ? profile
                .getDefaultDuration() : null);
        profileCopied.setDescription(profile.getDescription() != null ? profile
                .getDescription() : null);
        if (profile.getParallelCalls() != null) {
            // Parallel-call settings are written into the object the new ProfileDTO already
            // returns from getParallelCalls, so that getter must give a non-null object. The call
            // type is carried over by converting it to text and back with fromString.
            profileCopied.getParallelCalls().setIncomingCallSettingsType(
                    ProfileParallelCallsDTO.ParallelCallType
                            .fromString(profile.getParallelCalls()
                                    .getParallelCallType().toString()));
            profileCopied.getParallelCalls().setLetThroughMexCalls(
                    profile.getParallelCalls().getLetThroughMexCalls() != null ? profile
                            .getParallelCalls().getLetThroughMexCalls()
                            : null);
            profileCopied.getParallelCalls().setMexDelay(
                    profile.getParallelCalls().getMexDelay() != null ? profile
                            .getParallelCalls().getMexDelay() : null);
        }
        // The key is rebuilt from its integer id, so the copy holds a distinct ProfileEntityKey
        // with the same id.
        profileCopied
                .setKey(profile.getKey() != null ? new ProfileEntityKey(profile
                        .getKey().getId().intValue()) : null);
        profileCopied.setOperatorNote(profile.getOperatorNote() != null ? new String(
                profile.getOperatorNote()) : null);
        profileCopied.setPlusId(profile.getPlusId() != null ? Integer
                .valueOf(profile.getPlusId().intValue()) : null);
        profileCopied.setPriority(profile.getPriority() != null ? Integer
                .valueOf(profile.getPriority().intValue()) : null);
        if (profile.getSpokenNotification() != null) {
            ProfileSpokenNotificationDTO profileSpokenNotificationDTO = new ProfileSpokenNotificationDTO();
            // The announce flag is rewrapped with null kept as null; action type, phrase type and
            // entry are passed across as returned.
            profileSpokenNotificationDTO
                    .setAnnounceReferUntilTime(profile
                            .getSpokenNotification()
                            .getAnnounceReferUntilTime() != null ? Boolean
                            .valueOf(profile.getSpokenNotification()
                                    .getAnnounceReferUntilTime()
                                    .booleanValue()) : null);
            profileSpokenNotificationDTO.setReferActionType(profile
                    .getSpokenNotification().getReferActionType());
            profileSpokenNotificationDTO.setReferPhraseType(profile
                    .getSpokenNotification().getReferPhraseType());
            profileSpokenNotificationDTO.setReferEntry(profile
                    .getSpokenNotification().getReferEntry());
            profileCopied.setSpokenNotification(profileSpokenNotificationDTO);
        }
        profileCopied.setRecordCalls(profile.getRecordCalls()!=null?Boolean.valueOf(profile.getRecordCalls().booleanValue()):null);
        return profileCopied;
    }

    /**
     * Gets caller id for mobile from profile and extension.
     * @param context
     * @param profile
     * @param ext
     * @return
     */
    public static String getCallerIdForMobile(Context context,
                                              ProfileDTO profile, ExtensionDTO ext) {
        // The profile must carry a non-null caller id; only its getMexCallerIdType setting decides
        // the result here.
        ProfileCallerIdDTO profileCallerIdMex = profile.getCallerId();

        // Extension-based types show the extension contact's number formatted with
        // Utils.countryCode, falling back to a generic localized label when the extension, contact
        // or number is missing.
        if (profileCallerIdMex.getMexCallerIdType() != null) {
            if (profileCallerIdMex.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION) {
                return ext != null && ext.getContact() != null
                        && ext.getContact().getFixed() != null ? ContactHelper
                        .getDisplayNumberFromNumberDTO(
                                ext.getContact().getFixed(),
                                Utils.countryCode)
                        : context
                        .getString(R.string.profile_setting_fixed_telephone);
            } else if (profileCallerIdMex.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION) {
                return ext != null && ext.getContact() != null
                        && ext.getContact().getMobile() != null ? ContactHelper
                        .getDisplayNumberFromNumberDTO(
                                ext.getContact().getMobile(),
                                Utils.countryCode)
                        : context
                        .getString(R.string.profile_setting_mobile_telephone);
            } else if (profileCallerIdMex.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                // The main number's E.164 form is returned without formatting, so the mex main
                // number and its phone number must be set whenever this type is chosen.
                return profile.getCallerId().getMexMainNumber().getPhoneNumber()
                        .getE164();
            } else if (profileCallerIdMex.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.HIDDEN) {
                return context
                        .getString(R.string.profile_setting_hidden_telephone);
            }
        }

        // A null type, or a type with no branch above, gives an empty string.
        return "";
    }

    /**
     * Gets caller id for fixed from profile and extension.
     * @param context
     * @param profile
     * @param ext
     * @return
     */
    public static String getCallerIdForFixed(Context context,
                                             ProfileDTO profile, ExtensionDTO ext) {

        // Same decision as getCallerIdForMobile, but driven by the fixed caller id type and the
        // fixed main number.
        ProfileCallerIdDTO profileCallerIdFixed = profile.getCallerId();

        if (profileCallerIdFixed.getFixedCallerIdType() != null) {
            if (profileCallerIdFixed.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION) {
                return ext != null && ext.getContact() != null
                        && ext.getContact().getFixed() != null ? ContactHelper
                        .getDisplayNumberFromNumberDTO(
                                ext.getContact().getFixed(),
                                Utils.countryCode)
                        : context
                        .getString(R.string.profile_setting_fixed_telephone);
            } else if (profileCallerIdFixed.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION) {
                return ext != null && ext.getContact() != null
                        && ext.getContact().getMobile() != null ? ContactHelper
                        .getDisplayNumberFromNumberDTO(
                                ext.getContact().getMobile(),
                                Utils.countryCode)
                        : context
                        .getString(R.string.profile_setting_mobile_telephone);
            } else if (profileCallerIdFixed.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                return profile.getCallerId().getFixedMainNumber().getPhoneNumber()
                        .getE164();
            } else if (profileCallerIdFixed.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.HIDDEN) {
                return context
                        .getString(R.string.profile_setting_hidden_telephone);
            }
        }

        return "";
    }

    /**
     * Checks whether the current extension and profile has recordCalls
     *
     * @param ext
     * @return
     */
    public static boolean hasRecordCalls(ExtensionDTO ext) {
        // Only the first profile is checked, and it counts as having record calls when the flag is
        // set at all, even to false; a non-null but empty profile list makes get(0) throw
        // IndexOutOfBoundsException.
        if (ext != null && ext.getProfiles() != null) {
            return ext.getProfiles().get(0).getRecordCalls() != null;
        }
        return false;
    }

    /**
     * Returns all profiles that have the same caller id settings as profileCallerIdDTO
     *
     * @param groupType
     *            which setting to check with
     * @param profileCallerIdDTO
     *            caller id whose group id is looked up
     * @param profiles
     *            a list with other Profiles
     * @return a list with profiles that has same settings
     */
    public static List<ProfileDTO> listSameSettings(GroupType groupType,
                                             ProfileCallerIdDTO profileCallerIdDTO, List<ProfileDTO> profiles) {
        // The whole list is grouped first, then the bucket whose key equals the caller id's group
        // id is picked; this only matches when groupType keys the map by caller id group ids, as
        // CALLER_ID does.
        Map<String, List<ProfileDTO>> groupedProfilesMap = ProfileHelper.getGroupsWithSameSettings(profiles, groupType);

        // Returns null when no profile in the list has that group id.
        return groupedProfilesMap.get(profileCallerIdDTO.getGroupId());
    }

    /**
     * Joins the descriptions of otherProfiles with a newline or with a comma and space. When
     * inclusive is false, any profile whose description matches profileDTO's, ignoring case, is
     * left out. Example: descriptions Lunch and Meeting with newLine false give "Lunch, Meeting".
     */
    public static String getOtherProfilesWithEqualSettings(ProfileDTO profileDTO,
                                                     List<ProfileDTO> otherProfiles, boolean inclusive,
                                                     boolean newLine) {

        String sameAs = "";

        Iterator<ProfileDTO> iter = otherProfiles.iterator();
        while (iter.hasNext()) {
            ProfileDTO profile = iter.next();

            // When inclusive is false, every description must be non-null because equalsIgnoreCase
            // is called on it.
            if(inclusive || !profile.getDescription().equalsIgnoreCase(profileDTO.getDescription())) {
                sameAs += profile.getDescription() + (newLine ? "\n": ", " );
            } else {
                // The excluded profile is only logged, never appended.
                Log.e("Profile", "Profile: " + profile.getDescription() + " " + profileDTO.getDescription());
            }

        }

        // Cuts off the last separator, one character for a newline or two for comma and space;
        // null is returned when nothing was appended, as for an empty list.
        return sameAs.isEmpty() ? null : sameAs.substring(0,sameAs.length()- (newLine?1:2));
    }

    /**
     * Retrieves profile from entity Key
     *
     * @param profileList
     * @param profileEntityKey
     * @return Profile if found else null
     */
    public static ProfileDTO getProfileFromKey(List<ProfileDTO> profileList,
                                        ProfileEntityKey profileEntityKey) {
        ProfileDTO profileDTO = null;

        for (ProfileDTO profile : profileList) {
            // Matches on the integer value of the ids rather than on key equality and returns the
            // first profile with that id; every profile key and its id must be non-null.
            if (profile.getKey().getId().intValue() == profileEntityKey.getId().intValue())
                return profile;
        }

        // Still null at this point, so no match returns null.
        return profileDTO;
    }

}
