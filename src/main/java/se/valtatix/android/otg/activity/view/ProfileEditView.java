/*
 * Builds and drives a list-based editor for phone extension profiles. It fills one
 * ProfileSettingsAdapter with setting rows and turns row taps and the adapter's radio, checkbox,
 * delete and notification callbacks into dialogs and profile changes. The group type given to the
 * constructor picks the page: one profile's general settings, the incoming-call page, the
 * caller-id page, the notification page, or a grouped page where profiles that share a setting
 * appear once. Each change is written into the in-memory ProfileDTO objects and also sent to the
 * ProfileEditListener as a new ProfileDTO holding the profile key and the changed parts, and
 * refresh then redraws the list. createProfileEditView must run before anything else, since it
 * creates the adapter and widgets that every builder and dialog uses; later data arrives through
 * updateProfile, updatePushType and updateCustomer.
 */
package se.valtatix.android.otg.activity.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ProfileEditActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.data.profile.ProfileCheckBoxSetting;
import se.valtatix.android.otg.data.profile.ProfileNotificationSetting;
import se.valtatix.android.otg.data.profile.ProfileRadioButtonGroupSetting;
import se.valtatix.android.otg.data.profile.ProfileRadioButtonOption;
import se.valtatix.android.otg.data.profile.ProfileSetting;
import se.valtatix.android.otg.data.profile.ProfileSettingsAdapter;
import se.valtatix.android.otg.data.profile.ProfileTwoValuedSetting;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.NotificationHelper;
import se.valtatix.android.otg.utils.ProfileHelper;
import se.valtatix.android.otg.utils.ProfileTime;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.MainNumberDTO;
import se.valtatix.api.internal.dto.NotificationSettingsDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileCallerIdDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.ProfileParallelCallsDTO;
import se.valtatix.api.internal.dto.ProfileSpokenNotificationDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.ReferEntryDTO;
import se.valtatix.api.internal.entity.ProfileEntityKey;

/**
 * Registered with the adapter as its ProfileSettingListener, so radio, checkbox, delete and
 * notification events raised inside list rows come back to this object. It is tied to one
 * Activity, which it uses for strings, dialogs and for starting further edit screens.
 */
public class ProfileEditView implements ProfileSettingsAdapter.ProfileSettingListener {
    /**
     * Extension whose profiles are grouped, and whose contact numbers and mobile subscription
     * decide which caller-id and incoming-call options appear and how they are labelled.
     * setExtensionDTO replaces it.
     */
    private ExtensionDTO mExtensionDTO = null;
    /**
     * Profile of single-profile pages. The dialogs for description, operator note, plus id,
     * priority, availability, default duration and recording write the new value into this object
     * rather than into the tapped row's own profile, and several of them also take the key from
     * it.
     */
    private ProfileDTO mProfileDTO = null;
    /**
     * Receiver of every change. Most handlers call it without a null check, so addListener must be
     * called before the user can interact with the rows.
     */
    private ProfileEditListener mProfileEditListener = null;
    private ListView mProfileEditList = null;
    /**
     * Button that opens the add-profile-control spinner. It starts hidden; only
     * setMultiProfileEditing makes it visible, and setCallerId keeps it hidden while still wiring
     * a listener.
     */
    private TextView mAddProfileControlButton = null;
    private View mAddProfileLine = null;
    private ProfileSettingsAdapter mProfileSettingsAdapter;
    private Activity mContext = null;
    /**
     * Page selector parsed from the constructor's setting type. Null selects the single-profile
     * page in both createProfileEditView and updateProfile.
     */
    private ProfileHelper.GroupType mGroupType = null;
    /**
     * Push type to show alone on the notification page; null lists one row for each push type
     * instead.
     */
    private PushtypeDTO mPushtypeDTO = null;

    /**
     * Keys of profiles that the user has split out of their shared group through the
     * add-profile-control dialog. The list is passed to ProfileHelper.getGroupsWithSameSettings on
     * every regroup, is only added to, and skips a key already present.
     */
    List<ProfileEntityKey> profilesSeparatedSetting = new LinkedList<ProfileEntityKey>();
    /**
     * Set to true when a grouped or notification page is built in createProfileEditView.
     */
    private boolean multiProfileEditing = false;
    /**
     * Customer supplied by updateCustomer. While it is null, selectMainNumberDialog opens nothing.
     */
    private CustomerDTO mCustomer = null;
    /**
     * Push types supplied by updatePushType. While null, the notification page stays empty; the
     * same list is sent back whole to the listener on every notification change.
     */
    private List<PushtypeDTO> mPushTypes = null;


    /**
     * Only stores the arguments; no view or adapter exists yet. A null settingType leaves
     * mGroupType null, which selects the single-profile page.
     */
    public ProfileEditView(Activity context, ExtensionDTO extension, ProfileDTO profile, String settingType, PushtypeDTO pushType) {
        mPushtypeDTO = pushType;
        mExtensionDTO = extension;
        mProfileDTO = profile;
        mContext = context;
        // Checked because Enum.valueOf throws NullPointerException on null; a name that is not a
        // GroupType constant makes it throw IllegalArgumentException.
        if(settingType != null)
            mGroupType = ProfileHelper.GroupType.valueOf(settingType);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addListener(ProfileEditListener profileEditListener) {
        mProfileEditListener = profileEditListener;
    }

    /**
     * Inflates the profile layout, connects the list to a new ProfileSettingsAdapter and fills it
     * for the page chosen by mGroupType. The adapter is created here, so refresh before this call
     * does nothing and the builders have no adapter to fill.
     */
    public View createProfileEditView(ProfileEditActivity profileEditActivity, LayoutInflater layoutInflater) {
        View rootView = layoutInflater.inflate(R.layout.view_profile, null);

        mAddProfileControlButton = (TextView) rootView.findViewById(R.id.add_profile_control_button);
        mAddProfileControlButton.setText(R.string.profile_setting_add_profile_control);
        // Hidden until a grouped page needs it; setMultiProfileEditing turns it visible.
        mAddProfileControlButton.setVisibility(View.GONE);

        mAddProfileLine = rootView.findViewById(R.id.add_profile_control_line);

        mProfileEditList = (ListView) rootView.findViewById(R.id.view_profile_list);
        // Dividers are removed; the gap between groups comes from the empty TITLE rows that the
        // builders add.
        mProfileEditList.setDivider(null);
        mProfileEditList.setDividerHeight(0);

        // Shown while the adapter holds no rows, for example on the notification page before
        // updatePushType supplies push types.
        mProfileEditList.setEmptyView(rootView.findViewById(R.id.emptyElement));
        mProfileSettingsAdapter = new ProfileSettingsAdapter(profileEditActivity);
        // Hooks this object up for row-level events, which arrive in radioButtonSelected,
        // singleCheckBoxChanged, delete and notificationSettingChanged.
        mProfileSettingsAdapter.addListener(this);

        mProfileEditList.setAdapter(mProfileSettingsAdapter);
        mProfileEditList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row tap goes through requestProfileEdit, which does nothing for row types
                // it has no case for, such as title and spacer rows.
                requestProfileEdit((ProfileSetting) mProfileSettingsAdapter.getItem(position));
            }
        });

        // Both an extension and a group type are needed for the special pages; if either is
        // missing the single-profile page is built from mProfileDTO.
        if ( mExtensionDTO != null  && mGroupType != null) {
            if (mGroupType == ProfileHelper.GroupType.INCOMING_CALLS_BETA) {
                setIncomingCalls(profileEditActivity,mProfileDTO);
            } else if (mGroupType == ProfileHelper.GroupType.CALLER_ID_EDIT) {
                setCallerId(profileEditActivity, mProfileDTO, false);
            } else if (mGroupType == ProfileHelper.GroupType.MUL_CALLER_ID_EDIT) {
                setCallerId(profileEditActivity, mProfileDTO, true);
            } else {
                // Notification and grouped pages, which cover several profiles at once.
                multiProfileEditing = true;
                if (mGroupType == ProfileHelper.GroupType.NOTIFICATIONS) {
                    setNotificationEditing(profileEditActivity, mGroupType, mPushtypeDTO);
                } else {
                    // Groups the extension's profiles by equal values for this group type, keeping
                    // the keys in profilesSeparatedSetting apart, then sorts the groups into a
                    // list before building rows.
                    Map<String, List<ProfileDTO>> profiles = ProfileHelper.getGroupsWithSameSettings(mExtensionDTO.getProfiles(), mGroupType, profilesSeparatedSetting);
                    setMultiProfileEditing(profileEditActivity, ProfileHelper.sort(profiles), mGroupType);
                }
            }
        } else {
            setProfileEditing(profileEditActivity, mProfileDTO);
        }

        return rootView;
    }

    /**
     * Rebuilds the rows from groups of profiles with equal settings. Each row carries the whole
     * group as its affected profiles, so a change made through it is applied to every member. Rows
     * are added only for the one group type that matches and whose setting the first profile has.
     * Each group ends with an empty TITLE spacer. Afterwards the add-profile-control button is
     * shown and bound to these groups.
     */
    public void setMultiProfileEditing(Context context, List<List<ProfileDTO>> profiles, final ProfileHelper.GroupType groupType) {
        // Clears first, so calling again after a regroup replaces the old rows instead of
        // appending to them.
        mProfileSettingsAdapter.clear();
        ProfileSetting incomingSameSettingAs;
        if (profiles != null) {
            for (int i = 0; i < profiles.size(); i++) {
                final List<ProfileDTO> profileList = profiles.get(i);
                // Values shown for a group come from its first profile; every group must hold at
                // least one profile, since get(0) is called without a check.
                ProfileDTO profileDTO = profileList.get(0);
                if (groupType == ProfileHelper.GroupType.CALL_FORWARD && profileDTO.getCallForwarding() != null) {
                    // Title row naming the other profiles in this group; ProfileHelper gets true
                    // for both flags here, while createEqualProfilesTitle passes false as the last
                    // one.
                    String otherEqualProfiles = ProfileHelper.getOtherProfilesWithEqualSettings(profileDTO, profileList, true, true);
                    incomingSameSettingAs = new ProfileSetting(otherEqualProfiles, null, ProfileSetting.ProfileSettingType.TITLE, profileDTO, profileList);
                    mProfileSettingsAdapter.addSetting(incomingSameSettingAs);
                    // Four redirect rows, in the order direct, busy, no answer and error; each
                    // opens createAndShowRedirectDialog through requestProfileEdit and applies to
                    // the whole group.
                    ProfileSetting directFWD = new ProfileSetting(mContext.getString(R.string.profile_setting_callforwarding_direct), mContext.getString(R.string.profile_setting_callforwarding_direct_help_text), ProfileSetting.ProfileSettingType.DIRECT_CALL_REDIRECT, profileDTO, profileList);
                    ProfileSetting busyFWD = new ProfileSetting(mContext.getString(R.string.profile_setting_callforwarding_busy), null, ProfileSetting.ProfileSettingType.BUSY_CALL_REDIRECT, profileDTO, profileList);
                    ProfileSetting noAnswerFWD = new ProfileSetting(mContext.getString(R.string.profile_setting_callforwarding_no_answer), null, ProfileSetting.ProfileSettingType.DELAYED_CALL_REDIRECT, profileDTO, profileList);
                    ProfileSetting errorFWD = new ProfileSetting(mContext.getString(R.string.profile_setting_callforwarding_error), null, ProfileSetting.ProfileSettingType.ERROR_CALL_REDIRECT, profileDTO, profileList);
                    mProfileSettingsAdapter.addSetting(directFWD);
                    mProfileSettingsAdapter.addSetting(busyFWD);
                    mProfileSettingsAdapter.addSetting(noAnswerFWD);
                    mProfileSettingsAdapter.addSetting(errorFWD);
                }
                if (groupType == ProfileHelper.GroupType.PARALLELCALLS && profileDTO.getParallelCalls() != null) {
                    String otherEqualProfiles = ProfileHelper.getOtherProfilesWithEqualSettings(profileDTO, profileList, true, true);
                    incomingSameSettingAs = new ProfileSetting(otherEqualProfiles, null, ProfileSetting.ProfileSettingType.TITLE, profileDTO, profileList);
                    mProfileSettingsAdapter.addSetting(incomingSameSettingAs);
                    // Tapping this row opens the spinner of call types that the first profile
                    // reports as valid.
                    ProfileSetting incomingCalls = new ProfileSetting(mContext.getString(R.string.profile_setting_call_alternative), mContext.getString(R.string.profile_setting_call_alternative_help_text), ProfileSetting.ProfileSettingType.INCOMING_CALLS, profileDTO, profileList);
                    mProfileSettingsAdapter.addSetting(incomingCalls);
                    // The mobile delay and let-through rows appear only when the first profile has
                    // those values, so a group without them shows just the call-alternative row.
                    if ( profileDTO.getParallelCalls().getMexDelay() != null ) {
                        ProfileSetting mexDelay = new ProfileSetting(mContext.getString(R.string.profile_setting_mex_delay), null, ProfileSetting.ProfileSettingType.MEX_DELAY, profileDTO, profileList);
                        mProfileSettingsAdapter.addSetting(mexDelay);
                    }
                    if ( profileDTO.getParallelCalls().getLetThroughMexCalls() != null ) {
                        ProfileSetting letThroughMex = new ProfileSetting(mContext.getString(R.string.profile_setting_let_through_mex), null, ProfileSetting.ProfileSettingType.TERM_MEX, profileDTO, profileList);
                        mProfileSettingsAdapter.addSetting(letThroughMex);
                    }
                }
                if (groupType == ProfileHelper.GroupType.CALLER_ID && profileDTO.getCallerId() != null) {
                    // The button label switches to the caller-id wording for this page.
                    mAddProfileControlButton.setText(R.string.profile_setting_add_profile_control_caller_id);
                    ProfileCallerIdDTO profileCallerIdDTO = profileDTO.getCallerId();
                    // A caller-id group gets a title and a row only when its fixed caller-id type
                    // is set.
                    if (profileCallerIdDTO.getFixedCallerIdType() != null) {
                        createEqualProfilesTitle(profiles, i, profileList, profileDTO);
                        // Two-valued row that shows fixed and mobile caller id side by side; its
                        // mobile half is disabled when the extension has no mobile subscription.
                        ProfileTwoValuedSetting callerIdSettings = new ProfileTwoValuedSetting(null, null, ProfileSetting.ProfileSettingType.CALLERID, profileDTO);
                        callerIdSettings.setTitle(context.getString(R.string.profile_setting_fixed_telephone));
                        callerIdSettings.setTitle2(context.getString(R.string.profile_setting_mobile_telephone));
                        if (mExtensionDTO.getMobileSubscription() == null) {
                            callerIdSettings.setElement2Enabled(false);
                        }
                        callerIdSettings.setValue(ProfileHelper.getCallerIdForFixed(context, profileDTO, mExtensionDTO));
                        callerIdSettings.setValue2(ProfileHelper.getCallerIdForMobile(context, profileDTO, mExtensionDTO));
                        // A shared group opens the multi-profile caller-id page and a lone profile
                        // the single one; a tap on this CALLERID row reaches startNewEdit, which
                        // sends this group type to the new screen.
                        if ( profileList.size() > 1 ) {
                            callerIdSettings.setGroupType(ProfileHelper.GroupType.MUL_CALLER_ID_EDIT);
                        } else {
                            callerIdSettings.setGroupType(ProfileHelper.GroupType.CALLER_ID_EDIT);
                        }
                        mProfileSettingsAdapter.addSetting(callerIdSettings);
                    }
                }
                if ( groupType == ProfileHelper.GroupType.RECORD_CALLS && profileDTO.getRecordCalls() != null) {
                    createEqualProfilesTitle(profiles, i, profileList, profileDTO);
                    // Checkbox row; its changes come back through singleCheckBoxChanged and are
                    // applied to every profile in the group.
                    ProfileCheckBoxSetting recordCallsSetting = new ProfileCheckBoxSetting(mContext.getString(R.string.profile_setting_record_calls), null, ProfileSetting.ProfileSettingType.RECORD_CALLS, profileDTO, profileList);
                    recordCallsSetting.setCheckBoxValue(profileDTO.getRecordCalls());
                    mProfileSettingsAdapter.addSetting(recordCallsSetting);
                }
                // Spacer closing every group, added even when no block above matched, so such a
                // group shows only a blank row.
                ProfileSetting empty = new ProfileSetting("", null, ProfileSetting.ProfileSettingType.TITLE, profileDTO, profileList);
                mProfileSettingsAdapter.addSetting(empty);
            }
        }

        // Setting without a profile, carried by the button as its tag; the spinner dialog's
        // ADD_PROFILE_CONTROL case handles the chosen profile.
        ProfileSetting addProfileControlSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_add_profile_control), "", ProfileSetting.ProfileSettingType.ADD_PROFILE_CONTROL, null);
        mAddProfileControlButton.setVisibility(View.VISIBLE);
        mAddProfileControlButton.setTag(addProfileControlSetting);
        mAddProfileControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileSetting profileSetting = (ProfileSetting) v.getTag();
                // Offers the profiles from the groups passed to this build, and each rebuild
                // rebinds the listener, so after a regroup the button uses the new grouping.
                addSetting(profileSetting, (List<List<ProfileDTO>>) profiles);
            }
        });
    }

    /**
     * Fills the notification page from mPushTypes, so nothing is added until updatePushType has
     * supplied them. Without a push-type filter it shows one row per push type for which
     * NotificationHelper returns a value. With a filter it shows one row per notification setting
     * of each push type whose name matches the filter, ignoring case.
     */
    private void setNotificationEditing(Context context, final ProfileHelper.GroupType groupType, final PushtypeDTO showOnlyPushType) {
        mProfileSettingsAdapter.clear();
        ProfileNotificationSetting profileSetting;
        // Remembered so that updateProfile can later rebuild the same filtered page.
        mPushtypeDTO = showOnlyPushType;
        if ( showOnlyPushType == null ) {

            if ( groupType == ProfileHelper.GroupType.NOTIFICATIONS && mPushTypes != null) {
                for ( PushtypeDTO pushType : mPushTypes ) {
                    String title = pushType.getName();
                    // Asks for the push type's value with no profile; push types for which the
                    // helper returns null get no row.
                    NotificationSettingsDTO pushNotification = NotificationHelper.getNotificationValue(null,pushType);
                    if (pushNotification != null) {
                        // Rows on the unfiltered page carry the NOTIFICATIONS type and group type,
                        // so a tap opens a new ProfileEditActivity for that push type through
                        // startNewEdit.
                        profileSetting = new ProfileNotificationSetting(getPushTypeTitle(mContext, title), null, ProfileSetting.ProfileSettingType.NOTIFICATIONS, pushType, pushNotification, null);
                        profileSetting.setGroupType(ProfileHelper.GroupType.NOTIFICATIONS);
                        profileSetting.setEnabled(true);
                        mProfileSettingsAdapter.addSetting(profileSetting);
                    }
                }
            }
        } else {
            if (groupType == ProfileHelper.GroupType.NOTIFICATIONS && mPushTypes != null) {
                for (PushtypeDTO pushType : mPushTypes) {
                    // The name match ignores case, so a filter naming the push type in any letter
                    // case selects it.
                    if (pushType.getName().equalsIgnoreCase(showOnlyPushType.getName())) {
                        String title = pushType.getName();
                        for (NotificationSettingsDTO pushNotification: pushType.getNotificationSettings()) {
                            String description;
                            // Settings bound to a profile use the profile's description in the row
                            // title; others fall back to the fixed word General.
                            if (pushNotification.getProfile() != null && pushNotification.getProfile().getDescription() != null) {
                                description = pushNotification.getProfile().getDescription();
                            } else {
                                description = "General";
                            }
                            // Filtered rows get no setting type, so a tap opens nothing through
                            // requestProfileEdit; their changes arrive through
                            // notificationSettingChanged.
                            profileSetting =  new ProfileNotificationSetting(getPushTypeTitle(mContext, title) + " " + description, null, null, pushType, pushNotification, null);
                            profileSetting.setEnabled(true);
                            mProfileSettingsAdapter.addSetting(profileSetting);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the title row above a group on the caller-id and record-calls pages. With a single
     * group the title is the all-profiles string; the last group of several, when it holds more
     * than one profile, gets the other-profiles string; every other group is named by
     * ProfileHelper. Example: groups sized 1, 1 and 4 give helper titles for groups 0 and 1 and
     * the other-profiles title for group 2.
     */
    private void createEqualProfilesTitle(List<List<ProfileDTO>> profiles, int i, List<ProfileDTO> profileList, ProfileDTO profileDTO) {
        String title;

        String otherEqualProfiles = ProfileHelper.getOtherProfilesWithEqualSettings(profileDTO, profileList, true, false);

        if ( profiles.size() == 1 ) {
            title = mContext.getString(R.string.profiles_all_profiles);
        } else if(i == profiles.size()-1 && profileList.size() > 1) {
            title = mContext.getString(R.string.profiles_other_profiles);
        } else {
            title = otherEqualProfiles;
        }

        ProfileSetting numberSettingTitle = new ProfileSetting(title, null, ProfileSetting.ProfileSettingType.TITLE, profileDTO, profileList);
        mProfileSettingsAdapter.addSetting(numberSettingTitle);
    }

    /**
     * Handles a radio choice inside a row. The selected item's runtime type decides what the
     * choice means, so each case tests it with instanceof and ignores items of other types. The
     * local profiles are changed first, then a new ProfileDTO holding the key and the changed part
     * is sent to the listener.
     */
    @Override
    public void radioButtonSelected(ProfileRadioButtonGroupSetting profileRadioButtonGroupSetting) {
        switch (profileRadioButtonGroupSetting.getSettingType()) {
            case PRIORITY:
                if(profileRadioButtonGroupSetting.getSelectedItem() instanceof Integer) {
                    Integer priority = (Integer) profileRadioButtonGroupSetting.getSelectedItem();
                    // Applied to every profile the row covers, with one update sent per profile
                    // carrying only the key and the new priority.
                    for ( ProfileDTO prof : profileRadioButtonGroupSetting.getAffectedProfiles() ) {
                        prof.setPriority(priority);
                        ProfileDTO profileDTO = new ProfileDTO();
                        profileDTO.setPriority(priority);
                        profileDTO.setKey(prof.getKey());
                        mProfileEditListener.updateProfile(profileDTO);
                    }
                }
                break;
            case AVAILABILITY:
                // Same pattern as priority: each affected profile gets the flag locally and one
                // key-plus-flag update is sent for it.
                if(profileRadioButtonGroupSetting.getSelectedItem() instanceof Boolean) {
                    Boolean available = (Boolean) profileRadioButtonGroupSetting.getSelectedItem();
                    for ( ProfileDTO prof : profileRadioButtonGroupSetting.getAffectedProfiles() ) {
                        prof.setAvailable(available);
                        ProfileDTO profileDTO = new ProfileDTO();
                        profileDTO.setAvailable(available);
                        profileDTO.setKey(prof.getKey());
                        mProfileEditListener.updateProfile(profileDTO);
                    }
                }
                break;
            case INCOMING_CALLS_BETA_CALL_MOBILE_DIRECTLY:
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof Boolean) {
                    // Acts on the row's own profile only, not on a group; the profile must have
                    // parallel-call settings.
                    ProfileDTO profile = profileRadioButtonGroupSetting.getProfile();
                    Boolean mobileDirect = (Boolean) profileRadioButtonGroupSetting.getSelectedItem();
                    // Changed in the local profile before sending, so the sent DTO holds the whole
                    // parallel-call settings including the new flag.
                    profile.getParallelCalls().setLetThroughMexCalls(mobileDirect);
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setParallelCalls(profile.getParallelCalls());
                    profileDTO.setKey(profile.getKey());
                    mProfileEditListener.updateProfile(profileDTO);
                }
                break;
            case INCOMING_CALLS_BETA_INCOMING_CALLS_HANDLING:
                // The handling options hold three kinds of value: refer action types for the first
                // three, a NumberDTO for the fourth and a setting type for the fifth, and each
                // kind has its own branch.
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileSpokenNotificationDTO.ReferActionType ) {
                    ProfileDTO profile = profileRadioButtonGroupSetting.getProfile();
                    ProfileSpokenNotificationDTO.ReferActionType referActionType = (ProfileSpokenNotificationDTO.ReferActionType) profileRadioButtonGroupSetting.getSelectedItem();
                    profile.getSpokenNotification().setReferActionType(referActionType);
                    // Choosing NOOP also replaces the direct redirect with a NumberDTO built from
                    // an empty string, which setIncomingCalls treats as no direct redirect because
                    // it checks isEmpty.
                    if ( referActionType == ProfileSpokenNotificationDTO.ReferActionType.NOOP ) {
                        profile.getCallForwarding().setRedirect(Utils.createNumberDTO("",Utils.getCountryCodeFromContact(mExtensionDTO.getContact())));
                    }
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setSpokenNotification(profile.getSpokenNotification());
                    profileDTO.setCallForwarding(profile.getCallForwarding());
                    profileDTO.setKey(profile.getKey());
                    mProfileEditListener.updateProfile(profileDTO);
                } else if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof NumberDTO ) {
                    ProfileDTO profile = profileRadioButtonGroupSetting.getProfile();
                    NumberDTO numberDTO = (NumberDTO) profileRadioButtonGroupSetting.getSelectedItem();
                    profile.getCallForwarding().setRedirect(numberDTO);
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setCallForwarding(profile.getCallForwarding());
                    profileDTO.setKey(profile.getKey());
                    profile.getSpokenNotification().setReferActionType(ProfileSpokenNotificationDTO.ReferActionType.NOOP);
                    profileDTO.setSpokenNotification(profile.getSpokenNotification());
                    mProfileEditListener.updateProfile(profileDTO);
                } else if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileSetting.ProfileSettingType ) {
                    ProfileDTO profile = profileRadioButtonGroupSetting.getProfile();
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setCallForwarding(profile.getCallForwarding());
                    profileDTO.setKey(profile.getKey());
                    profile.getSpokenNotification().setReferActionType(ProfileSpokenNotificationDTO.ReferActionType.NOOP);
                    profileDTO.setSpokenNotification(profile.getSpokenNotification());
                    mProfileEditListener.updateProfile(profileDTO);
                    ProfileSetting profileSetting = new ProfileSetting("", "", (ProfileSetting.ProfileSettingType)profileRadioButtonGroupSetting.getSelectedItem(), profileRadioButtonGroupSetting.getProfile());
                    requestProfileEdit(profileSetting);
                }

                // Redraws the list after any handling choice, even when the selected item matched
                // no branch.
                refresh();
                break;
            case INCOMING_CALLS_BETA_PARALELL_CALLS:
                if (profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileParallelCallsDTO.ParallelCallType){
                    ProfileDTO profile = profileRadioButtonGroupSetting.getProfile();
                    ProfileParallelCallsDTO.ParallelCallType parallelCallType = (ProfileParallelCallsDTO.ParallelCallType) profileRadioButtonGroupSetting.getSelectedItem();
                    // Sends a new parallel-call DTO carrying only the call type, while the local
                    // profile keeps its other parallel-call values and takes the new type.
                    ProfileParallelCallsDTO profileParallelCallsDTO = new ProfileParallelCallsDTO();
                    profileParallelCallsDTO.setIncomingCallSettingsType(parallelCallType);
                    profile.getParallelCalls().setIncomingCallSettingsType(parallelCallType);
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setParallelCalls(profileParallelCallsDTO);
                    profileDTO.setKey(profile.getKey());
                    mProfileEditListener.updateProfile(profileDTO);
                }
                refresh();
                break;
            case INCOMING_CALLS_BETA_BUSY_REDIRECT:
                // Busy options: the setting type opens the number dialog; a NumberDTO, either 133
                // or the one built from an empty string, is written straight into the call
                // forwarding.
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileSetting.ProfileSettingType) {
                    ProfileSetting profileSetting = new ProfileSetting("", "", (ProfileSetting.ProfileSettingType)profileRadioButtonGroupSetting.getSelectedItem(), profileRadioButtonGroupSetting.getProfile());
                    requestProfileEdit(profileSetting);
                } else if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof NumberDTO ) {
                    NumberDTO numberDTO = (NumberDTO)profileRadioButtonGroupSetting.getSelectedItem();
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setCallForwarding(profileRadioButtonGroupSetting.getProfile().getCallForwarding());
                    // The busy redirect is set through the call-forwarding object taken from the
                    // row's profile, and the whole forwarding settings are sent under that
                    // profile's key.
                    profileDTO.getCallForwarding().setBusyRedirect(numberDTO);
                    profileDTO.setKey(profileRadioButtonGroupSetting.getProfile().getKey());
                    mProfileEditListener.updateProfile(profileDTO);
                }
                refresh();
                break;
            case INCOMING_CALLS_BETA_DELAYED_REDIRECT:
                // Same handling as busy, applied to the delayed redirect.
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileSetting.ProfileSettingType) {
                    ProfileSetting profileSetting = new ProfileSetting("", "", (ProfileSetting.ProfileSettingType)profileRadioButtonGroupSetting.getSelectedItem(), profileRadioButtonGroupSetting.getProfile());
                    requestProfileEdit(profileSetting);
                } else if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof NumberDTO ) {
                    NumberDTO numberDTO = (NumberDTO)profileRadioButtonGroupSetting.getSelectedItem();
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setCallForwarding(profileRadioButtonGroupSetting.getProfile().getCallForwarding());
                    profileDTO.getCallForwarding().setDelayedRedirect(numberDTO);
                    profileDTO.setKey(profileRadioButtonGroupSetting.getProfile().getKey());
                    mProfileEditListener.updateProfile(profileDTO);
                }
                refresh();
                break;
            case CALLERID_MOBILE:
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileCallerIdDTO.CallerIdType ) {
                    ProfileCallerIdDTO.CallerIdType cidType = (ProfileCallerIdDTO.CallerIdType) profileRadioButtonGroupSetting.getSelectedItem();
                    // Main number needs a concrete number, so choosing it opens
                    // selectMainNumberDialog instead of saving the type alone, and nothing is sent
                    // until a number is picked.
                    if (cidType != ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                        for (ProfileDTO prof : profileRadioButtonGroupSetting.getAffectedProfiles()) {
                            // Each affected profile gets the mobile caller-id type, and its whole
                            // caller-id settings are sent.
                            prof.getCallerId().setMexCallerIdType(cidType);
                            ProfileDTO profileDTO = new ProfileDTO();
                            profileDTO.setCallerId(prof.getCallerId());
                            profileDTO.setKey(prof.getKey());
                            mProfileEditListener.updateProfile(profileDTO);
                        }
                        refresh();
                    } else {
                        selectMainNumberDialog(profileRadioButtonGroupSetting);
                    }
                }
                break;
            case CALLERID_FIXED:
                if ( profileRadioButtonGroupSetting.getSelectedItem() instanceof ProfileCallerIdDTO.CallerIdType ) {
                    ProfileCallerIdDTO.CallerIdType cidType = (ProfileCallerIdDTO.CallerIdType) profileRadioButtonGroupSetting.getSelectedItem();
                    if (cidType != ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                        for (ProfileDTO prof : profileRadioButtonGroupSetting.getAffectedProfiles()) {
                            // Same as the mobile case, but it sets the fixed caller-id type.
                            prof.getCallerId().setFixedCallerIdType(cidType);
                            ProfileDTO profileDTO = new ProfileDTO();
                            profileDTO.setCallerId(prof.getCallerId());
                            profileDTO.setKey(prof.getKey());
                            mProfileEditListener.updateProfile(profileDTO);
                        }
                        refresh();
                    } else {
                        selectMainNumberDialog(profileRadioButtonGroupSetting);
                    }
                }
                break;
        }
    }

    /**
     * Builds the incoming-call page for one profile. The rows, in order, are the optional
     * mobile-direct choice, spoken referral, call handling, the optional parallel-ring choice, the
     * mobile delay, busy handling, no-answer handling and the no-answer delay. Each radio group's
     * selected index is derived from the profile's current values. The profile's call forwarding,
     * parallel calls, spoken notification, busy redirect and delayed redirect are read without
     * null checks, so they must all be present.
     */
    public void setIncomingCalls(Context context, ProfileDTO profileDTO) {

        // When a profile was already held, its spoken notification is copied into the incoming
        // profile before that profile replaces mProfileDTO.
        if ( mProfileDTO != null) {
            profileDTO.setSpokenNotification(mProfileDTO.getSpokenNotification());
            mProfileDTO = profileDTO;
        } else {
            mProfileDTO = profileDTO;
        }
        if (profileDTO != null) {
            mProfileSettingsAdapter.clear();
            boolean hasMobile = false;
            boolean hasNotDirectRedirect = true;
            boolean hideSettings = false;
            boolean mexSettingIsVisible;
            boolean hasDelayedRedirect;
            int index = 0;
            // hasMobile only records the subscription; the hiding rule below uses it.
            if(mExtensionDTO.getMobileSubscription() != null) {
                hasMobile = true;
            }
            // A direct redirect counts only when its number is non-null and non-empty.
            if (profileDTO.getCallForwarding().getRedirect() != null && profileDTO.getCallForwarding().getRedirect().getNumber() != null && !profileDTO.getCallForwarding().getRedirect().getNumber().isEmpty()){
                hasNotDirectRedirect = false;
            }
            Boolean letThroughMex = profileDTO.getParallelCalls().getLetThroughMexCalls();
            // A null letThroughMex is not treated as false here. The busy and no-answer
            // rows are disabled only when there is a mobile subscription, mobile calls are not let
            // through, and a direct redirect is set.
            if( hasMobile == true && Boolean.FALSE.equals(letThroughMex) && hasNotDirectRedirect == false ) // hide settings if has mobile, mobile calls are not let through and there is a direct redirect
                hideSettings = true;
            // The mobile-direct row appears only when the let-through flag is set at all, true or
            // false.
            mexSettingIsVisible = profileDTO.getParallelCalls().getLetThroughMexCalls() != null;

            if(mexSettingIsVisible) {
                if ( profileDTO.getParallelCalls().getLetThroughMexCalls() == true) {
                    index = 0;
                } else {
                    index = 1;
                }
                List<ProfileRadioButtonOption> options = new ArrayList<ProfileRadioButtonOption>();
                // Options run yes then no, with values true and false; radioButtonSelected writes
                // the chosen value into letThroughMexCalls.
                options.add(new ProfileRadioButtonOption("Ja, koppla direkt", true));
                options.add(new ProfileRadioButtonOption("Nej, behandla som andra samtal", false));
                ProfileRadioButtonGroupSetting incoming_call_settings = new ProfileRadioButtonGroupSetting("Hantering av samtal till mobilnummer", "Vill du att samtal till ditt mobilnummber ska gå direkt till mobiltelefonen", ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA_CALL_MOBILE_DIRECTLY, profileDTO, options);
                incoming_call_settings.setSelectedIndex(index);
                mProfileSettingsAdapter.addSetting(incoming_call_settings);
            }
            // Tapping this row opens the refer-sound spinner through requestProfileEdit.
            ProfileSetting spoken_referal = new ProfileSetting("Talad hänvisning", "Vill du att den som ring till dig ska få en talad hänvisning", ProfileSetting.ProfileSettingType.REFER_ANNOUNCE_SOUND, profileDTO);
            mProfileSettingsAdapter.addSetting(spoken_referal);

            //Add incoming call handling
            String selectedNumber = "";
            // Handling index: with a refer entry and a non-NOOP action, HANGUP gives 2, LOOP 1 and
            // anything else 0; otherwise a redirect number of 133 gives 3, another non-empty
            // number 4, and an empty or missing one 0. Example: no refer entry and redirect number
            // 12345 gives index 4.
            if ( profileDTO.getSpokenNotification().getReferEntry() != null && profileDTO.getSpokenNotification().getReferActionType() != ProfileSpokenNotificationDTO.ReferActionType.NOOP) {
                if ( profileDTO.getSpokenNotification().getReferEntry() != null && profileDTO.getSpokenNotification().getReferActionType() == ProfileSpokenNotificationDTO.ReferActionType.HANGUP) {
                    index = 2;
                } else if ( profileDTO.getSpokenNotification().getReferEntry() != null && profileDTO.getSpokenNotification().getReferActionType() == ProfileSpokenNotificationDTO.ReferActionType.LOOP) {
                    index = 1;
                } else {
                    index = 0;
                }
            } else if ( profileDTO.getCallForwarding().getRedirect() != null && profileDTO.getCallForwarding().getRedirect().getNumber() != null ) {
                if ( profileDTO.getCallForwarding().getRedirect().getNumber().equalsIgnoreCase("133")) {
                    index = 3;
                } else if ( !profileDTO.getCallForwarding().getRedirect().getNumber().isEmpty() ) {
                    index = 4;
                    selectedNumber = " ("+ profileDTO.getCallForwarding().getRedirect().getNumber() +")";
                } else {
                    index = 0;
                }
            }
            else {
                index = 0;
            }
            // Looping and hanging up need a refer entry to play, so those two options are disabled
            // without one.
            boolean enableOptions = profileDTO.getSpokenNotification().getReferEntry() != null;
            List<ProfileRadioButtonOption> options = new ArrayList<ProfileRadioButtonOption>();
            // Option order is NOOP, LOOP, HANGUP, the 133 number and another number; the index
            // computed above follows this order.
            options.add(new ProfileRadioButtonOption("Släpp fram samtal", (ProfileSpokenNotificationDTO.ReferActionType) ProfileSpokenNotificationDTO.ReferActionType.NOOP));
            ProfileRadioButtonOption loop = new ProfileRadioButtonOption("Upprepa talad hänvisning (oändligt)", (ProfileSpokenNotificationDTO.ReferActionType) ProfileSpokenNotificationDTO.ReferActionType.LOOP);
            loop.setEnabled(enableOptions);
            options.add(loop);
            ProfileRadioButtonOption hangup = new ProfileRadioButtonOption("Lägg på", (ProfileSpokenNotificationDTO.ReferActionType) ProfileSpokenNotificationDTO.ReferActionType.HANGUP);
            hangup.setEnabled(enableOptions);
            options.add(hangup);
            // The fourth option's value is a NumberDTO for 133 with the contact's country code;
            // radioButtonSelected sets it as the direct redirect.
            options.add(new ProfileRadioButtonOption("Koppla till röstbrevlåda", Utils.createNumberDTO("133",Utils.getCountryCodeFromContact(mExtensionDTO.getContact()))));
            options.add(new ProfileRadioButtonOption("Koppla till annat nummer", (ProfileSetting.ProfileSettingType) ProfileSetting.ProfileSettingType.DIRECT_CALL_REDIRECT));
            ProfileRadioButtonGroupSetting incoming_call_settings = new ProfileRadioButtonGroupSetting("Samtalshantering", "Hur vill du att inkomna samtal skall hanteras", ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA_INCOMING_CALLS_HANDLING, profileDTO, options);
            incoming_call_settings.setSelectedIndex(index);
            mProfileSettingsAdapter.addSetting(incoming_call_settings);

            List<ProfileParallelCallsDTO.ParallelCallType> profileTypes = profileDTO.getParallelCalls().getIncomingCallOptions();
            ProfileParallelCallsDTO.ParallelCallType selectedCallType = profileDTO.getParallelCalls().getParallelCallType();
            // The parallel-ring choice exists only with a mobile subscription and is disabled
            // while a direct redirect is set.
            if(mExtensionDTO.getMobileSubscription() != null) {
                options = new ArrayList<ProfileRadioButtonOption>();
                options.add(new ProfileRadioButtonOption("Både fast telefon och mobiltelefon", (ProfileParallelCallsDTO.ParallelCallType) ProfileParallelCallsDTO.ParallelCallType.BOTH));
                options.add(new ProfileRadioButtonOption("Endast fast telefon", (ProfileParallelCallsDTO.ParallelCallType) ProfileParallelCallsDTO.ParallelCallType.FIXED));
                options.add(new ProfileRadioButtonOption("Endast mobiltelefon", (ProfileParallelCallsDTO.ParallelCallType) ProfileParallelCallsDTO.ParallelCallType.MOBILE));
                // BOTH gives 0 and FIXED 1; MOBILE and a null call type both give 2.
                if ( selectedCallType == ProfileParallelCallsDTO.ParallelCallType.BOTH) {
                    index = 0;
                } else if ( selectedCallType == ProfileParallelCallsDTO.ParallelCallType.FIXED) {
                    index = 1;
                } else {
                    index = 2;
                }
                ProfileRadioButtonGroupSetting paralell_call_settings = new ProfileRadioButtonGroupSetting("Parallellringning", "Vilken telefon vill du att samtalet skall kopplas till", ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA_PARALELL_CALLS, profileDTO, options);
                paralell_call_settings.setSelectedIndex(index);
                paralell_call_settings.setEnabled(hasNotDirectRedirect);
                mProfileSettingsAdapter.addSetting(paralell_call_settings);
            }
            // The mobile delay row is enabled only for a non-null call type other than FIXED and
            // only without a direct redirect. Example: MOBILE with no direct redirect enables it;
            // FIXED or a null type disables it.
            selectedCallType = profileDTO.getParallelCalls().getParallelCallType();
            if ( selectedCallType != null && selectedCallType != ProfileParallelCallsDTO.ParallelCallType.FIXED) {
                hasDelayedRedirect = true;
            } else {
                hasDelayedRedirect = false;
            }
            // Tapping opens the numeric text dialog, which writes mexDelay into each affected
            // profile's parallel-call settings.
            ProfileSetting paralell_call_setting_mex_delay = new ProfileSetting("Fördröjning vid mobil parallellkoppling", "Hur länge vill du att samtal till ditt fasta nummer ska fördröjas innan det kopplas vidare till mobil", ProfileSetting.ProfileSettingType.MEX_DELAY, profileDTO);
            paralell_call_setting_mex_delay.setEnabled(hasDelayedRedirect && hasNotDirectRedirect);
            mProfileSettingsAdapter.addSetting(paralell_call_setting_mex_delay);

            //Add busy call redirect
            selectedNumber = "";
            // Busy index: 133 gives 0, another non-empty number gives 1 and adds that number in
            // brackets to the other-number label, and an empty or null number gives 2.
            if ( profileDTO.getCallForwarding().getBusyRedirect().getNumber() != null && !profileDTO.getCallForwarding().getBusyRedirect().getNumber().isEmpty() ) {
                if ( profileDTO.getCallForwarding().getBusyRedirect().getNumber().equalsIgnoreCase("133")) {
                    index = 0;
                } else {
                    index = 1;
                    selectedNumber = " ("+ profileDTO.getCallForwarding().getBusyRedirect().getNumber() +")";
                }
            } else {
                    index = 2;
            }
            options = new ArrayList<ProfileRadioButtonOption>();
            options.add(new ProfileRadioButtonOption("Koppla till röstbrevlåda", Utils.createNumberDTO("133",Utils.getCountryCodeFromContact(mExtensionDTO.getContact()))));
            options.add(new ProfileRadioButtonOption("Koppla till annat nummer"+selectedNumber, (ProfileSetting.ProfileSettingType) ProfileSetting.ProfileSettingType.BUSY_CALL_REDIRECT));
            // The third option's value is a NumberDTO built from an empty string, matching the
            // index-2 case above.
            options.add(new ProfileRadioButtonOption("Lägg på",Utils.createNumberDTO("",Utils.getCountryCodeFromContact(mExtensionDTO.getContact()))));
            ProfileRadioButtonGroupSetting busy_call_redirect = new ProfileRadioButtonGroupSetting("Hantering vid upptaget", "Hur vill du att inkommande samtal ska hanteras när du är upptagen med ett annat samtal", ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA_BUSY_REDIRECT, profileDTO, options);
            busy_call_redirect.setSelectedIndex(index);
            // Disabled under the hiding rule above, like the two no-answer rows.
            busy_call_redirect.setEnabled(!hideSettings);
            mProfileSettingsAdapter.addSetting(busy_call_redirect);

            //Add delayed call redirect
            selectedNumber = "";
            // Same index rule as the busy group, applied to the delayed redirect.
            if ( profileDTO.getCallForwarding().getDelayedRedirect().getNumber() != null && !profileDTO.getCallForwarding().getDelayedRedirect().getNumber().isEmpty() ) {
                if ( profileDTO.getCallForwarding().getDelayedRedirect().getNumber().equalsIgnoreCase("133")) {
                    index = 0;
                } else {
                    index = 1;
                    selectedNumber = " ("+ profileDTO.getCallForwarding().getDelayedRedirect().getNumber() +")";
                }
            } else {
                index = 2;
            }
            options = new ArrayList<ProfileRadioButtonOption>();
            options.add(new ProfileRadioButtonOption("Koppla till röstbrevlåda", Utils.createNumberDTO("133",Utils.getCountryCodeFromContact(mExtensionDTO.getContact()))));
            options.add(new ProfileRadioButtonOption("Koppla till annat nummer"+selectedNumber, (ProfileSetting.ProfileSettingType) ProfileSetting.ProfileSettingType.DELAYED_CALL_REDIRECT));
            options.add(new ProfileRadioButtonOption("Lägg på",Utils.createNumberDTO("",Utils.getCountryCodeFromContact(mExtensionDTO.getContact()))));
            ProfileRadioButtonGroupSetting delayed_call_redirect = new ProfileRadioButtonGroupSetting("Hantering vid ej svar", "Hur vill du att inkommande samtal ska hanteras om du inte svarar", ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA_DELAYED_REDIRECT, profileDTO, options);
            delayed_call_redirect.setSelectedIndex(index);
            delayed_call_redirect.setEnabled(!hideSettings);
            mProfileSettingsAdapter.addSetting(delayed_call_redirect);

            // Tapping opens the numeric text dialog, whose value is written into every affected
            // profile's secondsOfDelay.
            ProfileSetting delayed_call_redirect_delay = new ProfileSetting("Fördröjning vid ej svar", "Hur lång tid ska det gå innan vidarekoppling av samtal vid ej svar", ProfileSetting.ProfileSettingType.SECONDS_OF_DELAY_BEFORE_REDIRECT, profileDTO);
            delayed_call_redirect_delay.setEnabled(!hideSettings);
            mProfileSettingsAdapter.addSetting(delayed_call_redirect_delay);
        }
    }

    /**
     * Builds the single-profile page: description, availability, short number, priority, default
     * duration, operator note, the recording title and row when the profile has a recording value,
     * a spacer, links to the incoming-call and caller-id pages, and a remove row. For a null
     * profile nothing happens and the old rows remain.
     */
    public void setProfileEditing(Context context, ProfileDTO profileDTO) {

        if (profileDTO != null) {
            mProfileSettingsAdapter.clear();
            boolean hasRecordCalls = profileDTO.getRecordCalls() != null;
            List<ProfileRadioButtonOption> iconOptions = new ArrayList<ProfileRadioButtonOption>();
            // Availability is shown as two icon options whose values are true and false.
            ProfileRadioButtonOption available = new ProfileRadioButtonOption("", Boolean.valueOf(true));
            available.setDrawableResource(R.drawable.profile_online_oval);
            ProfileRadioButtonOption unavailable = new ProfileRadioButtonOption("", Boolean.valueOf(false));
            unavailable.setDrawableResource(R.drawable.profile_offline_oval);
            iconOptions.add(available);
            iconOptions.add(unavailable);
            ProfileRadioButtonGroupSetting iconRadioButtonGroup = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_available_icon), null, ProfileSetting.ProfileSettingType.AVAILABILITY, profileDTO, iconOptions);
            // Index 0 only when available is true, so null shows as unavailable.
            iconRadioButtonGroup.setSelectedIndex(profileDTO.getAvailable() != null && profileDTO.getAvailable() ? 0 : 1);

            ProfileSetting descriptionSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_description_title), null, ProfileSetting.ProfileSettingType.DESCRIPTION, profileDTO);
            descriptionSetting.setEnabled(true);
            // The duration row opens createAndShowProfileEditTimeDialog and the operator note row
            // the text dialog.
            ProfileSetting defaultDurationSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_standard_length), mContext.getString(R.string.profile_setting_standard_length_help_text), ProfileSetting.ProfileSettingType.DEFAULT_DURATION, profileDTO);
            ProfileSetting shortNumber = new ProfileSetting(mContext.getString(R.string.profile_setting_short_number), null, ProfileSetting.ProfileSettingType.PLUS_ID, profileDTO);
            // The short number row is shown disabled and without an arrow.
            shortNumber.setEnabled(false);
            shortNumber.setRightArrow(false);
            ProfileSetting defaultOperatorNote = new ProfileSetting(mContext.getString(R.string.profile_setting_predefined_message), null, ProfileSetting.ProfileSettingType.PREDEFINED_OPERATOR_NOTE, profileDTO);
            mProfileSettingsAdapter.addSetting(descriptionSetting);
            mProfileSettingsAdapter.addSetting(iconRadioButtonGroup);
            mProfileSettingsAdapter.addSetting(shortNumber);


            List<ProfileRadioButtonOption> priorityOptions = new ArrayList<ProfileRadioButtonOption>();
            // Priority values 25, 50 and 75 pair with the high, normal and low labels.
            ProfileRadioButtonOption high = new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_priority_high), Integer.valueOf(25));
            ProfileRadioButtonOption normal = new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_priority_normal), Integer.valueOf(50));
            ProfileRadioButtonOption low = new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_priority_low), Integer.valueOf(75));
            priorityOptions.add(high);
            priorityOptions.add(normal);
            priorityOptions.add(low);

            ProfileRadioButtonGroupSetting priorityRadioButtonGroup = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_priority), mContext.getString(R.string.profile_setting_priority_help_text), ProfileSetting.ProfileSettingType.PRIORITY, profileDTO, priorityOptions);
            // Null or 50 selects normal (1), 25 selects high (0) and any other number selects low
            // (2). Example: 75 gives 2, and so does 30.
            priorityRadioButtonGroup.setSelectedIndex(profileDTO.getPriority() != null && profileDTO.getPriority() != 50 ? profileDTO.getPriority() == 25 ? 0 : 2 : 1);
            mProfileSettingsAdapter.addSetting(priorityRadioButtonGroup);

            mProfileSettingsAdapter.addSetting(defaultDurationSetting);
            mProfileSettingsAdapter.addSetting(defaultOperatorNote);
            // Recording rows appear only when the profile has a recording value, whether true or
            // false.
            if ( hasRecordCalls ) {
                ProfileSetting recordCallSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_record_calls), null, ProfileSetting.ProfileSettingType.TITLE, profileDTO);
                mProfileSettingsAdapter.addSetting(recordCallSetting);
                ProfileSetting recordIncomingCalls = new ProfileSetting(mContext.getString(R.string.profile_setting_record_calls), null, ProfileSetting.ProfileSettingType.RECORD_CALLS, profileDTO);
                mProfileSettingsAdapter.addSetting(recordIncomingCalls);
            }
            ProfileSetting empty = new ProfileSetting("", null, ProfileSetting.ProfileSettingType.TITLE, profileDTO);
            mProfileSettingsAdapter.addSetting(empty);
            ProfileSetting incomingCallBeta = new ProfileSetting(mContext.getString(R.string.profile_incoming_call_settings_beta), null, ProfileSetting.ProfileSettingType.INCOMING_CALLS_BETA, profileDTO);
            // These two rows carry a group type, so requestProfileEdit opens them as separate
            // ProfileEditActivity screens through startNewEdit.
            incomingCallBeta.setGroupType(ProfileHelper.GroupType.INCOMING_CALLS_BETA);
            mProfileSettingsAdapter.addSetting(incomingCallBeta);

            ProfileSetting calleridSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_callerid), null, ProfileSetting.ProfileSettingType.CALLERID, profileDTO);
            calleridSetting.setGroupType(ProfileHelper.GroupType.CALLER_ID_EDIT);
            mProfileSettingsAdapter.addSetting(calleridSetting);
            if (profileDTO.getPlusId() > 3) { // only profiles with a plus id above 3 can be removed
                ProfileSetting removeSetting = new ProfileSetting(mContext.getString(R.string.profile_setting_remove_profile), "", ProfileSetting.ProfileSettingType.REMOVE, profileDTO);
                mProfileSettingsAdapter.addSetting(removeSetting);
            }
            // Tells the list that the rows have changed once the whole page is rebuilt.
            mProfileSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the caller-id page from profileDTO, which must be non-null and have caller-id
     * settings. A fixed-phone group is added when the fixed type is set, and a mobile group when
     * the extension has a mobile subscription and a mobile type. With multiple set, both groups
     * take every profile whose caller-id settings match this one as affected profiles, so a choice
     * is applied to all of them.
     */
    public void setCallerId(Context context, ProfileDTO profileDTO, boolean multiple) {
        mProfileSettingsAdapter.clear();
        List<ProfileDTO> sameAsProfile;
        String mainNumberDescription;
        int index = 0;
        ProfileCallerIdDTO profileCallerIdDTO = profileDTO.getCallerId();
        // Profiles whose caller-id settings equal this one's, taken from the extension's list;
        // they are used only in multiple mode.
        sameAsProfile = ProfileHelper.listSameSettings(ProfileHelper.GroupType.CALLER_ID, profileCallerIdDTO, mExtensionDTO.getProfiles());
        if (profileCallerIdDTO.getFixedCallerIdType() != null) {
            boolean hasMobile = false;
            mainNumberDescription = "";
            // The mobile-extension option is shown for the fixed phone only when there is a mobile
            // subscription and a mobile caller-id type, or when it is the stored fixed type.
            if ( mExtensionDTO.getMobileSubscription() != null && profileCallerIdDTO.getMexCallerIdType() != null ) {
                hasMobile = true;
            }
            // Index mapping: 0 means hidden, 1 means fixed, 2 means mobile, 3 means main number.
            // When the mobile option is left out, the list has only three entries, so main number
            // is index 2.
            if (profileCallerIdDTO.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.HIDDEN) {
                index = 0;
            } else if (profileCallerIdDTO.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION) {
                index = 1;
            } else if (profileCallerIdDTO.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION) {
                index = 2;
            } else if (profileCallerIdDTO.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                index = hasMobile ? 3 : 2;
                // When the fixed type is MAIN_ANUMBER, its main number and phone number are read
                // without checks and the E.164 form is added to the main-number label.
                mainNumberDescription = " ("+ profileCallerIdDTO.getFixedMainNumber().getPhoneNumber().getE164()+")";
            }
            String fixedNumber = "";
            String mobileNumber = "";
            // Labels show the contact's fixed and mobile numbers in brackets when known; a missing
            // number leaves the label plain.
            if(mExtensionDTO != null && mExtensionDTO.getContact() !=null ) {
                if(mExtensionDTO.getContact().getFixed() != null)
                    fixedNumber = " ("+ContactHelper.getDisplayNumberFromNumberDTO(mExtensionDTO.getContact().getFixed(), Utils.countryCode)+")";
                if(mExtensionDTO.getContact().getMobile() != null)
                    mobileNumber = " ("+ContactHelper.getDisplayNumberFromNumberDTO(mExtensionDTO.getContact().getMobile(), Utils.countryCode)+")";
            }
            List<ProfileRadioButtonOption> options = new ArrayList<ProfileRadioButtonOption>();
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_hidden_telephone), (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.HIDDEN));
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_fixed_number)+fixedNumber, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION));
            ProfileRadioButtonOption prbo = new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_mobile_number)+mobileNumber, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION);
            // A stored MOBILE_EXTENSION keeps the mobile option even without a subscription, so
            // the list is hidden, fixed, mobile, main and index 2 still points at mobile.
            if ( hasMobile || profileCallerIdDTO.getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION ) {
                options.add(prbo);
            }
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_main_number)+mainNumberDescription, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER));
            ProfileRadioButtonGroupSetting calleridFixed;
            // In multiple mode the matching profiles found above become the row's affected
            // profiles; the other constructor takes no such list.
            if (multiple) {
                calleridFixed = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_fixed_telephone), null, ProfileSetting.ProfileSettingType.CALLERID_FIXED, profileDTO, sameAsProfile, options);
            } else {
                calleridFixed = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_fixed_telephone), null, ProfileSetting.ProfileSettingType.CALLERID_FIXED, profileDTO, options);
            }
            calleridFixed.setSelectedIndex(index);
            mProfileSettingsAdapter.addSetting(calleridFixed);
            // The button is hidden on this page but is still given a tag and a listener.
            ProfileSetting addProfileControlSetting = new ProfileSetting("Lägg till profilstyrning", "", ProfileSetting.ProfileSettingType.ADD_PROFILE_CONTROL, null);
            mAddProfileLine.setVisibility(View.GONE);
            mAddProfileControlButton.setVisibility(View.GONE);
            mAddProfileControlButton.setText(R.string.profile_setting_add_profile_control_caller_id);
            mAddProfileControlButton.setTag(addProfileControlSetting);
            mAddProfileControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileSetting profileSetting = (ProfileSetting) v.getTag();
                    // All extension profiles are offered as one group, so addSetting lists every
                    // profile whenever there is more than one.
                    List<List<ProfileDTO>> profileDTOs = new LinkedList<List<ProfileDTO>>();
                    profileDTOs.add(mExtensionDTO.getProfiles());
                    addSetting(profileSetting, profileDTOs);
                }
            });
        }
        // The mobile group always lists all four options, so its index has no gap and MAIN_ANUMBER
        // is always 3.
        if ( mExtensionDTO != null && mExtensionDTO.getMobileSubscription() != null && profileCallerIdDTO.getMexCallerIdType() != null ) {
            mainNumberDescription = "";
            index = 0;
            if (profileCallerIdDTO.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.HIDDEN) {
                index = 0;
            } else if (profileCallerIdDTO.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION) {
                index = 1;
            } else if (profileCallerIdDTO.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION) {
                index = 2;
            } else if (profileCallerIdDTO.getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER) {
                index = 3;
                // Same rule as the fixed group: the mobile main number must be present when its
                // type is MAIN_ANUMBER.
                mainNumberDescription = " ("+ profileCallerIdDTO.getMexMainNumber().getPhoneNumber().getE164()+")";
            }
            String fixedNumber = "";
            String mobileNumber = "";
            if( mExtensionDTO != null && mExtensionDTO.getContact() !=null ) {
                if( mExtensionDTO.getContact().getFixed() != null )
                    fixedNumber = " ("+ ContactHelper.getDisplayNumberFromNumberDTO( mExtensionDTO.getContact().getFixed(), Utils.countryCode)+")";
                if( mExtensionDTO.getContact().getMobile() != null )
                    mobileNumber = " ("+ContactHelper.getDisplayNumberFromNumberDTO(mExtensionDTO.getContact().getMobile(), Utils.countryCode)+")";
            }
            List<ProfileRadioButtonOption> options = new ArrayList<ProfileRadioButtonOption>();
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_hidden_telephone), (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.HIDDEN));
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_fixed_number)+fixedNumber, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION));
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_mobile_number)+mobileNumber, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION));
            options.add(new ProfileRadioButtonOption(mContext.getString(R.string.profile_setting_main_number)+mainNumberDescription, (ProfileCallerIdDTO.CallerIdType) ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER));
            ProfileRadioButtonGroupSetting calleridMex;
            if (multiple) {
                calleridMex = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_mobile_telephone), null, ProfileSetting.ProfileSettingType.CALLERID_MOBILE, profileDTO, sameAsProfile, options);
            } else {
                calleridMex = new ProfileRadioButtonGroupSetting(mContext.getString(R.string.profile_setting_mobile_telephone), null, ProfileSetting.ProfileSettingType.CALLERID_MOBILE, profileDTO, options);
            }
            calleridMex.setSelectedIndex(index);
            mProfileSettingsAdapter.addSetting(calleridMex);
        }
    }

    /**
     * Only replaces the reference; rows already built keep the values read from the old extension
     * until a builder runs again.
     */
    public void setExtensionDTO(ExtensionDTO extensionDTO) {
        mExtensionDTO = extensionDTO;
    }

    /**
     * Rebuilds the current page after a profile changed, picking the builder by mGroupType the
     * same way createProfileEditView does. Grouped pages regroup from mExtensionDTO's profiles and
     * ignore the passed profile; the notification page rebuilds with the remembered push-type
     * filter.
     */
    public void updateProfile(Context context, ProfileDTO profile) {
        if (mGroupType != null) {
            if (mGroupType == ProfileHelper.GroupType.INCOMING_CALLS_BETA) {
                setIncomingCalls(context, profile);
            } else if (mGroupType == ProfileHelper.GroupType.CALLER_ID_EDIT) {
                Log.e("Outgoing calls", "Outgoing calls beta...");
                setCallerId(context, profile, false);
            } else if (mGroupType == ProfileHelper.GroupType.MUL_CALLER_ID_EDIT) {
                Log.e("MULOutgoing calls", "Outgoing calls beta...");
                setCallerId(context, profile, true);
            } else if (mGroupType != ProfileHelper.GroupType.NOTIFICATIONS) {
                Map<String, List<ProfileDTO>> profiles = ProfileHelper.getGroupsWithSameSettings(mExtensionDTO.getProfiles(),mGroupType,profilesSeparatedSetting);
                setMultiProfileEditing(context, ProfileHelper.sort(profiles),mGroupType);
            } else {
                setNotificationEditing(context, mGroupType, mPushtypeDTO);
            }
        } else {
            setProfileEditing(context, profile);
        }
    }

    /**
     * Stores the push types, then rebuilds the notification page with the given filter, or the
     * single-profile page from mProfileDTO when there is no group type. Other pages are only
     * redrawn.
     */
    public void updatePushType(ProfileEditActivity profileEditActivity, List<PushtypeDTO> pushTypes, PushtypeDTO pushtypeDTO) {
        mPushTypes = pushTypes;
        if ( mGroupType != null && mGroupType == ProfileHelper.GroupType.NOTIFICATIONS ) {
            setNotificationEditing(profileEditActivity, mGroupType, pushtypeDTO);
        } else if ( mGroupType == null ) {
            setProfileEditing(profileEditActivity, mProfileDTO);
        }
        refresh();
    }

    /**
     * Maps a push type name, ignoring case, to its localized title; a null or unmatched name gives
     * the unknown string.
     */
    private String getPushTypeTitle(Context context, String title) {
        if ( title != null ) {
            if ( title.equalsIgnoreCase("chat")) {
                return context.getString(R.string.notification_chat_title);
            } else if ( title.equalsIgnoreCase("voicemail")) {
                return context.getString(R.string.notification_voicemail_title);
            } else if ( title.equalsIgnoreCase("contact")) {
                return context.getString(R.string.notification_new_contact_title);
            } else if ( title.equalsIgnoreCase("missedcall")) {
                return context.getString(R.string.notification_missedcall_title);
            } else if ( title.equalsIgnoreCase("available")) {
                return context.getString(R.string.notification_available_title);
            } else if ( title.equalsIgnoreCase("voicemail_shared")) {
                return context.getString(R.string.notification_voicemail_shared_title);
            } else if ( title.equalsIgnoreCase("last_queue_member")) {
                return context.getString(R.string.notification_last_queue_member_title);
            } else if ( title.equalsIgnoreCase("profile")) {
                return context.getString(R.string.notification_profile_title);
            } else if ( title.equalsIgnoreCase("contact_updated")) {
                return context.getString(R.string.notification_contact_updated_title);
            }
        }
        return context.getString(R.string.unknown);
    }

    /**
     * The null check covers calls made before createProfileEditView has created the adapter.
     */
    public void refresh() {
        if ( mProfileSettingsAdapter != null ) {
            mProfileSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the editor for a tapped row by setting type: spinners for choice values, text dialogs
     * for free text and numbers, the redirect and time dialogs, a checkbox for recording, a
     * confirm dialog for removal, or a new screen for linked pages. A null setting, a null type or
     * a type without a case does nothing. The method is synchronized on this view.
     */
    private synchronized void requestProfileEdit(final ProfileSetting profileSetting) {
        if (profileSetting != null && profileSetting.getSettingType() != null) {
            switch (profileSetting.getSettingType()) {
                case PRIORITY:
                    int priorityIndex;
                    ArrayList<String> priorityOptions = new ArrayList<String>();
                    // The labels run high, normal, low, matching the values 25, 50, 75. The
                    // selection index uses the same order, where 25 is index 0.
                    priorityOptions.add(mContext.getString(R.string.profile_setting_priority_high));
                    priorityOptions.add(mContext.getString(R.string.profile_setting_priority_normal));
                    priorityOptions.add(mContext.getString(R.string.profile_setting_priority_low));

                    final ArrayList<Object> priorityValues = new ArrayList<Object>();
                    // Values follow the label order, so the chosen spinner position indexes both
                    // lists.
                    priorityValues.add(new Integer(25));
                    priorityValues.add(new Integer(50));
                    priorityValues.add(new Integer(75));

                    // Same mapping as the priority radio group: null or 50 gives 1, 25 gives 0 and
                    // any other value 2.
                    Integer prio = profileSetting.getProfile().getPriority();
                    if (prio != null && prio != 50) {
                        if (prio == 25) {
                            priorityIndex = 0;
                        } else {
                            priorityIndex = 2;
                        }
                    } else {
                        priorityIndex = 1; // default priority
                    }

                    createAndShowSpinnerDialog(profileSetting, priorityOptions, priorityValues, priorityIndex);
                    break;
                case AVAILABILITY:
                    // The order here is unavailable then available, the reverse of the radio group
                    // on the single-profile page, so index 0 means false.
                    ArrayList<String> availabilityOptions = new ArrayList<String>();
                    availabilityOptions.add(mContext.getString(R.string.profile_setting_availability_unavailable));
                    availabilityOptions.add(mContext.getString(R.string.profile_setting_availability_available));

                    final ArrayList<Object> availabilityValues = new ArrayList<Object>();
                    availabilityValues.add(new Boolean(false));
                    availabilityValues.add(new Boolean(true));

                    int availabilityIndex = 0;
                    // A null availability keeps index 0, the unavailable option.
                    if(profileSetting.getProfile().getAvailable() != null) {
                        if(profileSetting.getProfile().getAvailable()) {
                            availabilityIndex = 1;
                        }
                        else {
                            availabilityIndex = 0;
                        }
                    }
                    createAndShowSpinnerDialog(profileSetting, availabilityOptions, availabilityValues, availabilityIndex);
                    break;
                case DESCRIPTION:
                    // Description and operator note use the text keyboard; the delays and the plus
                    // id use the number keyboard.
                    createAndShowTextInputDialog(profileSetting, false);
                    break;
                case DEFAULT_DURATION:
                    createAndShowProfileEditTimeDialog(profileSetting);
                    break;
                case PREDEFINED_OPERATOR_NOTE:
                    createAndShowTextInputDialog(profileSetting, false);
                    break;
                case DIRECT_CALL_REDIRECT:
                    // All four redirect types share one dialog, which shows the delay field or the
                    // checkbox depending on the type.
                    createAndShowRedirectDialog(profileSetting);
                    break;
                case BUSY_CALL_REDIRECT:
                    createAndShowRedirectDialog(profileSetting);
                    break;
                case DELAYED_CALL_REDIRECT:
                    createAndShowRedirectDialog(profileSetting);
                    break;
                case SECONDS_OF_DELAY_BEFORE_REDIRECT:
                    createAndShowTextInputDialog(profileSetting, true);
                    break;
                case ERROR_CALL_REDIRECT:
                    createAndShowRedirectDialog(profileSetting);
                    break;
                case MEX_DELAY:
                    createAndShowTextInputDialog(profileSetting,true);
                    break;
                case TERM_MEX:
                    ArrayList<String> termMexOptions = new ArrayList<String>();
                    termMexOptions.add(mContext.getString(R.string.profile_setting_term_mex_only_mex));
                    termMexOptions.add(mContext.getString(R.string.profile_setting_term_mex_as_fixed));

                    final ArrayList<Object> termMexValues = new ArrayList<Object>();
                    // Index 0 means mobile calls are let through and 1 that they are treated like
                    // other calls; null counts as 1.
                    termMexValues.add(true);
                    termMexValues.add(false);

                    int termMexIndex = 0;
                    // Read from the parallel-call settings here, while the redirect dialog's
                    // checkbox reads a let-through flag from the call forwarding.
                    Boolean letThroughMexCalls = profileSetting.getProfile().getParallelCalls().getLetThroughMexCalls();
                    if(letThroughMexCalls != null && letThroughMexCalls) {
                        termMexIndex = 0;
                    }
                    else {
                        termMexIndex = 1;
                    }
                    createAndShowSpinnerDialog(profileSetting, termMexOptions, termMexValues, termMexIndex);
                    break;
                case INCOMING_CALLS:
                    ArrayList<String> incoming_calls_options = new ArrayList<String>();
                    ArrayList<Object> incoming_calls_values = new ArrayList<Object>();
                    // Only the call types the profile reports as valid are offered; a null list
                    // opens no dialog.
                    List<ProfileParallelCallsDTO.ParallelCallType> validOptions = profileSetting.getProfile().getParallelCalls().getIncomingCallOptions();
                    if ( validOptions != null ) {
                        int selectedIndex = 0;
                        for (ProfileParallelCallsDTO.ParallelCallType callType : validOptions ) {
                            if ( callType == ProfileParallelCallsDTO.ParallelCallType.FIXED ) {
                                incoming_calls_options.add(mContext.getString(R.string.profile_setting_fixed_telephone));
                            } else if ( callType == ProfileParallelCallsDTO.ParallelCallType.MOBILE ) {
                                incoming_calls_options.add(mContext.getString(R.string.profile_setting_mobile_telephone));
                            } else if ( callType == ProfileParallelCallsDTO.ParallelCallType.BOTH ) {
                                incoming_calls_options.add(mContext.getString(R.string.profile_setting_mobile_and_fixed));
                            }
                            incoming_calls_values.add(callType);
                            // The index is the position of the profile's current call type among
                            // the offered types, or 0 when none match. Example: valid types FIXED
                            // and BOTH with current type BOTH give 1.
                            if ( callType == profileSetting.getProfile().getParallelCalls().getParallelCallType()) {
                                selectedIndex = incoming_calls_options.size()-1;
                            }
                        }
                        createAndShowSpinnerDialog(profileSetting, incoming_calls_options, incoming_calls_values, selectedIndex);
                    }
                    break;
                case RECORD_CALLS:
                    createAndShowBooleanInputDialog(profileSetting);
                    break;
                case PLUS_ID:
                    createAndShowTextInputDialog(profileSetting, true);
                    break;
                case REMOVE:
                    createAndShowConfirmDialog(profileSetting);
                    break;
                case REFER_ANNOUNCE_SOUND:
                    ProfileSpokenNotificationDTO spokenNotification = profileSetting.getProfile().getSpokenNotification();
                    ReferEntryDTO referEntry = spokenNotification.getReferEntry();
                    int referSoundIndex = 0;
                    // The sound spinner offers one entry, labelled none, whose value is null, so
                    // saving it clears the refer entry on every affected profile.
                    ArrayList<String> soundOptions = new ArrayList<String>();
                    final ArrayList<Object> referOptions = new ArrayList<Object>();
                    soundOptions.add(mContext.getString(R.string.none));
                    referOptions.add(null);
                    createAndShowSpinnerDialog(profileSetting, soundOptions, referOptions, referSoundIndex);
                    break;
                case REFER_ANNOUNCE_ENDTIME:
                    ArrayList<String> refEndOptions = new ArrayList<String>();
                    refEndOptions.add(mContext.getString(R.string.yes));
                    refEndOptions.add(mContext.getString(R.string.no));
                    final ArrayList<Object> refEndValues = new ArrayList<Object>();
                    refEndValues.add(true);
                    refEndValues.add(false);
                    // Yes maps to true; null and false both select no.
                    int refEndIndex = 0;
                    Boolean announceReferUntilTime = profileSetting.getProfile().getSpokenNotification().getAnnounceReferUntilTime();
                    if (announceReferUntilTime != null && announceReferUntilTime) {
                        refEndIndex = 0;
                    } else {
                        refEndIndex = 1;
                    }
                    createAndShowSpinnerDialog(profileSetting, refEndOptions, refEndValues, refEndIndex);
                    break;
                case REFER_ANNOUNCE_ACTION:
                    ArrayList<String> refActionOptions = new ArrayList<String>();
                    refActionOptions.add(mContext.getString(R.string.profile_setting_follow_redirect));
                    refActionOptions.add(mContext.getString(R.string.profile_setting_repeat_announce_sound));
                    refActionOptions.add(mContext.getString(R.string.profile_setting_hang_up));
                    final ArrayList<Object> refActionValues = new ArrayList<Object>();
                    refActionValues.add(ProfileSpokenNotificationDTO.ReferActionType.NOOP);
                    refActionValues.add(ProfileSpokenNotificationDTO.ReferActionType.LOOP);
                    refActionValues.add(ProfileSpokenNotificationDTO.ReferActionType.HANGUP);
                    int refActionIndex = 0;
                    ProfileSpokenNotificationDTO.ReferActionType referActionType = profileSetting.getProfile().getSpokenNotification().getReferActionType();
                    // Null and NOOP select index 0; LOOP gives 1 and HANGUP 2.
                    if (referActionType != null && referActionType != ProfileSpokenNotificationDTO.ReferActionType.NOOP) {
                        if (referActionType == ProfileSpokenNotificationDTO.ReferActionType.LOOP) {
                            refActionIndex = 1;
                        } else if (referActionType == ProfileSpokenNotificationDTO.ReferActionType.HANGUP) {
                            refActionIndex = 2;
                        }
                    } else {
                        refActionIndex = 0;
                    }

                    createAndShowSpinnerDialog(profileSetting, refActionOptions, refActionValues, refActionIndex);
                    break;
                case REFER_ANNOUNCE_GREETING:
                    ArrayList<String> refGreetingOptions = new ArrayList<String>();
                    refGreetingOptions.add(mContext.getString(R.string.firstname));
                    refGreetingOptions.add(mContext.getString(R.string.first_and_lastname));
                    refGreetingOptions.add(mContext.getString(R.string.standard_phrase));
                    final ArrayList<Object> refGreetingValues = new ArrayList<Object>();
                    refGreetingValues.add(ProfileSpokenNotificationDTO.ReferPhraseType.FIRSTNAME);
                    refGreetingValues.add(ProfileSpokenNotificationDTO.ReferPhraseType.BOTH);
                    refGreetingValues.add(ProfileSpokenNotificationDTO.ReferPhraseType.STANDARD);
                    int refGreetingIndex = 0;
                    ProfileSpokenNotificationDTO.ReferPhraseType referGreetingType = profileSetting.getProfile().getSpokenNotification().getReferPhraseType();
                    // Null and FIRSTNAME select 0; BOTH gives 1 and STANDARD 2.
                    if (referGreetingType != null && referGreetingType != ProfileSpokenNotificationDTO.ReferPhraseType.FIRSTNAME) {
                        if ( referGreetingType == ProfileSpokenNotificationDTO.ReferPhraseType.BOTH ) {
                            refGreetingIndex = 1;
                        } else if ( referGreetingType == ProfileSpokenNotificationDTO.ReferPhraseType.STANDARD ) {
                            refGreetingIndex = 2;
                        }
                    } else {
                        refGreetingIndex = 0;
                    }
                    createAndShowSpinnerDialog(profileSetting, refGreetingOptions, refGreetingValues, refGreetingIndex);
                    break;
                case INCOMING_CALLS_BETA:
                case CALLERID:
                case NOTIFICATIONS:
                    // These rows open another ProfileEditActivity for their group type instead of
                    // a dialog.
                    startNewEdit(profileSetting);
                    break;
            }
        }
    }

    /**
     * Starts another ProfileEditActivity with the extension, the row's profile and the name of the
     * row's group type, in the form the constructor here parses with valueOf; notification rows
     * also pass their push type. The setting must carry a group type, since name() is called on
     * it.
     */
    public void startNewEdit(ProfileSetting profileSetting) {
        Intent profileEditIntent = new Intent(mContext, ProfileEditActivity.class);
        profileEditIntent.putExtra("EXTENSION", mExtensionDTO);
        // For grouped rows this is the group's first profile.
        profileEditIntent.putExtra("PROFILE", profileSetting.getProfile());
        profileEditIntent.putExtra("SETTING_TYPE", profileSetting.getGroupType().name());
        if ( profileSetting instanceof ProfileNotificationSetting) {
            profileEditIntent.putExtra("PUSH_TYPE", ((ProfileNotificationSetting)profileSetting).getPushType());
        }
        mContext.startActivity(profileEditIntent);
    }

    /**
     * Opens the single-profile caller-id page for the given profile and waits for a result, using
     * the ordinal of CALLER_ID_EDIT as the request code.
     */
    public void startNewCallerIDEdit(ProfileDTO profileDTO) {
        Intent profileEditIntent = new Intent(mContext, ProfileEditActivity.class);
        profileEditIntent.putExtra("EXTENSION", mExtensionDTO);
        profileEditIntent.putExtra("PROFILE", profileDTO);
        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.CALLER_ID_EDIT.name());
        mContext.startActivityForResult(profileEditIntent, ProfileHelper.GroupType.CALLER_ID_EDIT.ordinal());
    }


    /**
     * Shows a spinner of labels. options and values are parallel lists, so the picked position
     * indexes both, and index sets the first selection. On OK the picked value is applied by
     * setting type, locally and through the listener; without a listener OK changes nothing.
     */
    private void createAndShowSpinnerDialog(final ProfileSetting setting, ArrayList<String> options, final ArrayList<Object> values, int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(setting.getTitle());
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final Spinner spinner = new Spinner(mContext);
        LinearLayout.LayoutParams lparams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        spinner.setLayoutParams(lparams);


        // Refer-sound dialogs get a play button placed before the spinner that asks the listener
        // to play the refer entry at the spinner's current position; the button is created hidden.
        if (setting.getSettingType() == ProfileSetting.ProfileSettingType.REFER_ANNOUNCE_SOUND) {
            ImageView imageView = new ImageView(mContext);
            imageView.setVisibility(View.GONE);
            imageView.setImageResource(android.R.drawable.ic_media_play);
            LinearLayout.LayoutParams iParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(iParams);
            spinner.setLayoutParams(lparams);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = spinner.getSelectedItemPosition();
                    ReferEntryDTO refEntry = (ReferEntryDTO) values.get(pos);
                    if (mProfileEditListener != null)
                        mProfileEditListener.playReferEntrySound(refEntry);
                }
            });
            linearLayout.addView(imageView);
        }

        // Labels go to the spinner; values stay in the parallel list and are read by position on
        // OK.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, options);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        linearLayout.addView(spinner);

        // addSetting passes 0 here even when it found no profiles to list.
        spinner.setSelection(index);

        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mProfileEditListener != null) {
                    ProfileDTO profileDTO = new ProfileDTO();
                    // Rows without a profile, such as the add-profile-control setting, leave the
                    // key unset.
                    if ( setting.getProfile() != null ) {
                        profileDTO.setKey(setting.getProfile().getKey());
                    }
                    switch (setting.getSettingType()) {
                        case PRIORITY:
                            Object prio = values.get(spinner.getSelectedItemPosition());
                            if (prio instanceof Integer) {
                                Integer priority = (Integer) prio;
                                // Priority and availability are stored in mProfileDTO and sent
                                // once under the row profile's key.
                                mProfileDTO.setPriority(priority);
                                profileDTO.setPriority(priority);
                                refresh();
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            break;
                        case AVAILABILITY:
                            Object bool = values.get(spinner.getSelectedItemPosition());
                            if (bool instanceof Boolean) {
                                final Boolean available = (Boolean) bool;
                                mProfileDTO.setAvailable(available);
                                profileDTO.setAvailable(available);
                                refresh();
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            break;
                        case CALLERID_MOBILE:
                            ProfileCallerIdDTO cidDTO2 = setting.getProfile().getCallerId();
                            final Object oCIDType2 = values.get(spinner.getSelectedItemPosition());
                            ProfileCallerIdDTO.CallerIdType cIDType2 = null;
                            if ( oCIDType2 instanceof ProfileCallerIdDTO.CallerIdType ) {
                                cIDType2 = (ProfileCallerIdDTO.CallerIdType) oCIDType2;
                            }
                            // The chosen caller-id type, or null if the value has another type,
                            // goes into the row profile's caller-id settings; those settings are
                            // then assigned to every affected profile and sent for each one.
                            cidDTO2.setMexCallerIdType(cIDType2);
                            for ( ProfileDTO p : setting.getAffectedProfiles() ) {
                                p.setCallerId(setting.getProfile().getCallerId());
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setCallerId(cidDTO2);
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;
                        case CALLERID_FIXED:
                            ProfileCallerIdDTO cidDTO = setting.getProfile().getCallerId();
                            final Object oCIDType = values.get(spinner.getSelectedItemPosition());
                            ProfileCallerIdDTO.CallerIdType cIDType = null;
                            if ( oCIDType instanceof ProfileCallerIdDTO.CallerIdType ) {
                                cIDType = (ProfileCallerIdDTO.CallerIdType) oCIDType;
                            }
                            cidDTO.setFixedCallerIdType(cIDType);
                            for ( ProfileDTO p : setting.getAffectedProfiles() ) {
                                p.setCallerId(setting.getProfile().getCallerId());
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setCallerId(cidDTO);
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;
                        case TERM_MEX:
                            Object bol = values.get(spinner.getSelectedItemPosition());
                            if (bol instanceof Boolean) {
                                final Boolean termMex = (Boolean) bol;
                                // Set on the row's profile and on each affected profile, with one
                                // update per profile carrying its full parallel-call settings.
                                setting.getProfile().getParallelCalls().setLetThroughMexCalls(termMex);
                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    profileDTO = new ProfileDTO();
                                    profile.getParallelCalls().setLetThroughMexCalls(termMex);
                                    profileDTO.setParallelCalls(profile.getParallelCalls());
                                    profileDTO.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                            }
                            break;

                        case INCOMING_CALLS:
                            Object object = values.get(spinner.getSelectedItemPosition());
                            if (object instanceof ProfileParallelCallsDTO.ParallelCallType) {
                                ProfileParallelCallsDTO.ParallelCallType parallelCallType = (ProfileParallelCallsDTO.ParallelCallType) object;

                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    ProfileDTO profileDTO1 = new ProfileDTO();

                                    // The chosen type is written into each affected profile's
                                    // incoming-call settings type and the whole parallel-call
                                    // settings are sent.
                                    profile.getParallelCalls().setIncomingCallSettingsType(parallelCallType);
                                    profileDTO1.setParallelCalls(profile.getParallelCalls());
                                    profileDTO1.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO1);
                                }
                                refresh();
                            }
                            break;
                        case REFER_ANNOUNCE_SOUND:
                            Object referAnnounceSound = values.get(spinner.getSelectedItemPosition());
                            ReferEntryDTO referAnnounceSoundValue = null;
                            // A value of another type, including the null none entry, clears the
                            // refer entry.
                            if ( referAnnounceSound instanceof ReferEntryDTO )
                                referAnnounceSoundValue = (ReferEntryDTO)referAnnounceSound;

                            // Each refer setting below is written into every affected profile's
                            // spoken notification, and the whole spoken-notification settings are
                            // sent once per profile.
                            for (ProfileDTO p : setting.getAffectedProfiles()) {
                                p.getSpokenNotification().setReferEntry(referAnnounceSoundValue);
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setSpokenNotification(p.getSpokenNotification());
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;

                        case REFER_ANNOUNCE_ENDTIME:
                            Object referAnnounceEndTime = values.get(spinner.getSelectedItemPosition());
                            Boolean referAnnounceEndTimeValue = null;
                            if ( referAnnounceEndTime instanceof Boolean )
                                referAnnounceEndTimeValue = (Boolean)referAnnounceEndTime;

                            for (ProfileDTO p : setting.getAffectedProfiles()) {
                                p.getSpokenNotification().setAnnounceReferUntilTime(referAnnounceEndTimeValue);
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setSpokenNotification(p.getSpokenNotification());
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;
                        case REFER_ANNOUNCE_ACTION:
                            Object referAnnounceAction = values.get(spinner.getSelectedItemPosition());
                            ProfileSpokenNotificationDTO.ReferActionType referAnnounceActionType = null;
                            if ( referAnnounceAction instanceof ProfileSpokenNotificationDTO.ReferActionType )
                                referAnnounceActionType = (ProfileSpokenNotificationDTO.ReferActionType)referAnnounceAction;

                            for (ProfileDTO p : setting.getAffectedProfiles()) {
                                p.getSpokenNotification().setReferActionType(referAnnounceActionType);
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setSpokenNotification(p.getSpokenNotification());
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;
                        case REFER_ANNOUNCE_GREETING:
                            Object referAnnounceGreeting = values.get(spinner.getSelectedItemPosition());
                            ProfileSpokenNotificationDTO.ReferPhraseType referAnnounceGreetingValue = null;
                            if ( referAnnounceGreeting instanceof ProfileSpokenNotificationDTO.ReferPhraseType )
                                referAnnounceGreetingValue = (ProfileSpokenNotificationDTO.ReferPhraseType)referAnnounceGreeting;
                            for (ProfileDTO p : setting.getAffectedProfiles()) {
                                p.getSpokenNotification().setReferPhraseType(referAnnounceGreetingValue);
                                profileDTO = new ProfileDTO();
                                profileDTO.setKey(p.getKey());
                                profileDTO.setSpokenNotification(p.getSpokenNotification());
                                mProfileEditListener.updateProfile(profileDTO);
                            }
                            refresh();
                            break;
                        // Picking a profile splits it out of its group: its key joins
                        // profilesSeparatedSetting, the profiles are regrouped and the rows
                        // rebuilt. On caller-id pages a caller-id edit for the picked profile
                        // opens afterwards.
                        case ADD_PROFILE_CONTROL:
                            Object selectedProfile = values.get(spinner.getSelectedItemPosition());
                            if ( selectedProfile instanceof ProfileDTO ) {
                                ProfileDTO selectedProfileDTO = (ProfileDTO) selectedProfile;
                                // contains skips a key that is already listed, so picking the same
                                // profile twice leaves the grouping as it was.
                                if ( !profilesSeparatedSetting.contains(selectedProfileDTO.getKey()) ) {
                                    profilesSeparatedSetting.add(selectedProfileDTO.getKey());
                                }
                                // Regrouping uses the page's group type; setMultiProfileEditing
                                // rebuilds the rows and rebinds the button.
                                Map<String, List<ProfileDTO>> profiles = ProfileHelper.getGroupsWithSameSettings(mExtensionDTO.getProfiles(), mGroupType, profilesSeparatedSetting);
                                setMultiProfileEditing(mContext,ProfileHelper.sort(profiles),mGroupType);
                                if ( mGroupType == ProfileHelper.GroupType.CALLER_ID || mGroupType == ProfileHelper.GroupType.CALLER_ID_EDIT || mGroupType == ProfileHelper.GroupType.MUL_CALLER_ID_EDIT ) {
                                    startNewCallerIDEdit(selectedProfileDTO);
                                }
                            }
                            break;
                    }
                }
            }
        });
        // Cancel only closes the dialog; nothing has been changed before OK.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Redirect number editor. The delay field is shown only for the no-answer redirect and the
     * let-through checkbox only for the direct redirect. Nothing is sent unless the number text
     * differs, ignoring case, from the current value, or the delay or the checkbox was changed.
     */
    private void createAndShowRedirectDialog(final ProfileSetting setting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(setting.getTitle());
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText phoneNumberInput = new EditText(mContext);
        LinearLayout.LayoutParams lparams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumberInput.setLayoutParams(lparams);
        // Prefilled with the row's current value as ProfileSetting formats it; the OK check
        // compares the text against that same string.
        phoneNumberInput.setText(setting.getValue(mContext));
        phoneNumberInput.setHint(mContext.getString(R.string.profile_setting_phonenumber));
        phoneNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        linearLayout.addView(phoneNumberInput);
        final EditText delayInput  = new EditText(mContext);
        delayInput.setLayoutParams(lparams);
        // The delay is turned into text by string concatenation, so a null delay appears as the
        // text null; the OK check uses the same concatenation, so an untouched field compares
        // equal.
        delayInput.setText(""+setting.getProfile().getCallForwarding().getSecondsOfDelay());
        delayInput.setHint(mContext.getString(R.string.profile_setting_delay));
        delayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if ( setting.getSettingType() != ProfileSetting.ProfileSettingType.DELAYED_CALL_REDIRECT ) {
            delayInput.setVisibility(View.GONE);
        }
        linearLayout.addView(delayInput);
        final CheckBox checkBoxInput = new CheckBox(mContext);
        checkBoxInput.setLayoutParams(lparams);
        checkBoxInput.setText(mContext.getString(R.string.profile_setting_allow_calls_to_mobile));
        // The checkbox starts from the call forwarding's let-through flag even while it is hidden,
        // so the OK comparison differs only when the user toggles it on the direct-redirect
        // dialog.
        checkBoxInput.setChecked(setting.getProfile().getCallForwarding().getLetThroughMexCalls());
        linearLayout.addView(checkBoxInput);
        if ( setting.getSettingType() != ProfileSetting.ProfileSettingType.DIRECT_CALL_REDIRECT ) {
            checkBoxInput.setVisibility(View.GONE);
        }
        builder.setView(linearLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!phoneNumberInput.getText().toString().equalsIgnoreCase(setting.getValue(mContext))
                        || !delayInput.getText().toString().equals(""+setting.getProfile().getCallForwarding().getSecondsOfDelay())
                        || !Boolean.valueOf(checkBoxInput.isChecked()).equals(setting.getProfile().getCallForwarding().getLetThroughMexCalls())) {
                    if (mProfileEditListener != null) {
                        switch (setting.getSettingType()) {
                            case DIRECT_CALL_REDIRECT:
                                // The typed text becomes a NumberDTO with the contact's country
                                // code; it and the checkbox state are written into each affected
                                // profile, and each profile gets its own update.
                                NumberDTO directNumberDTO = Utils.createNumberDTO(phoneNumberInput.getText().toString(),Utils.getCountryCodeFromContact(mExtensionDTO.getContact()));
                                Boolean mexTerm = checkBoxInput.isChecked();
                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    ProfileDTO profileDTO = new ProfileDTO();
                                    profileDTO.setCallForwarding(profile.getCallForwarding());
                                    profileDTO.getCallForwarding().setRedirect(directNumberDTO);
                                    profileDTO.getCallForwarding().setLetThroughMexCalls(mexTerm);
                                    profile.getCallForwarding().setRedirect(directNumberDTO);
                                    profile.getCallForwarding().setLetThroughMexCalls(mexTerm);
                                    profileDTO.setKey(profile.getKey());
                                    Log.e("ProfileEditView", "Looping through affected profiles, key: "+profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                            case BUSY_CALL_REDIRECT:
                                // Busy and error redirects change only their number field, using
                                // the same NumberDTO conversion.
                                NumberDTO busyCallRedirect = Utils.createNumberDTO(phoneNumberInput.getText().toString(),Utils.getCountryCodeFromContact(mExtensionDTO.getContact()));
                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    ProfileDTO profileDTO = new ProfileDTO();
                                    profileDTO.setCallForwarding(profile.getCallForwarding());
                                    profileDTO.getCallForwarding().setBusyRedirect(busyCallRedirect);
                                    profile.getCallForwarding().setBusyRedirect(busyCallRedirect);
                                    profileDTO.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                            case DELAYED_CALL_REDIRECT:
                                NumberDTO delayedNumberDTO = Utils.createNumberDTO(phoneNumberInput.getText().toString(),Utils.getCountryCodeFromContact(mExtensionDTO.getContact()));
                                // Delay text that cannot be parsed leaves delay null, and that
                                // null is still written and sent along with the number.
                                Integer delay = null;
                                try {
                                    delay = Integer.parseInt(delayInput.getText().toString());
                                } catch (NumberFormatException nfex) {
                                    nfex.printStackTrace();
                                }
                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    ProfileDTO profileDTO = new ProfileDTO();
                                    profileDTO.setCallForwarding(profile.getCallForwarding());
                                    profileDTO.getCallForwarding().setDelayedRedirect(delayedNumberDTO);
                                    profileDTO.getCallForwarding().setSecondsOfDelay(delay);
                                    profile.getCallForwarding().setDelayedRedirect(delayedNumberDTO);
                                    profile.getCallForwarding().setSecondsOfDelay(delay);
                                    profileDTO.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                            case ERROR_CALL_REDIRECT:
                                NumberDTO errorNumberDTO = Utils.createNumberDTO(phoneNumberInput.getText().toString(),Utils.getCountryCodeFromContact(mExtensionDTO.getContact()));
                                for (ProfileDTO profile : setting.getAffectedProfiles()) {
                                    ProfileDTO profileDTO = new ProfileDTO();
                                    profileDTO.setCallForwarding(profile.getCallForwarding());
                                    profileDTO.getCallForwarding().setErrorRedirect(errorNumberDTO);
                                    profile.getCallForwarding().setErrorRedirect(errorNumberDTO);
                                    profileDTO.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                        }
                    }
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Edits the default duration in a custom dialog with three modes: fixed weeks, days, hours and
     * minutes; relative, a weekday choice plus a 24-hour time; or indefinite. The stored string is
     * parsed with ProfileTime to preset the mode, and the OK button writes the string form of a
     * new ProfileTime back.
     */
    private void createAndShowProfileEditTimeDialog(final ProfileSetting profileSetting) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.view_profile_time_selection);
        dialog.setTitle(profileSetting.getTitle());

        // Read from the row's profile, while the save below writes the key and duration of
        // mProfileDTO.
        String time = profileSetting.getProfile().getDefaultDuration();
        ProfileTime profileTime = ProfileTime.parseTimeString(time);

        View fixed_layout = (View) dialog.findViewById(R.id.profile_time_selection_absolute_layout);
        View relative_layout = (View) dialog.findViewById(R.id.profile_time_selection_relative_layout);

        final RadioButton relativeRadioButton = (RadioButton) dialog.findViewById(R.id.profile_time_selection_radio_button_relative);
        final Spinner spinner = (Spinner) dialog.findViewById(R.id.profile_time_selection_relative_spinner);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.profile_time_selection_relative_time);

        final RadioButton fixedRadioButton = (RadioButton) dialog.findViewById(R.id.profile_time_selection_radio_button_absolute);
        final EditText weeks = (EditText) dialog.findViewById(R.id.profile_time_selection_absolute_weeks);
        final EditText days = (EditText) dialog.findViewById(R.id.profile_time_selection_absolute_days);
        final EditText hours = (EditText) dialog.findViewById(R.id.profile_time_selection_absolute_hours);
        final EditText minutes = (EditText) dialog.findViewById(R.id.profile_time_selection_absolute_minutes);

        final RadioButton foreverRadioButton = (RadioButton) dialog.findViewById(R.id.profile_time_selection_radio_button_forever);

        // FIXED fills the four number fields from the parsed time; RELATIVE shows the weekday
        // spinner and the time picker.
        if(profileTime.getProfileTimeType() == ProfileTime.ProfileTimeType.FIXED) {
            fixed_layout.setVisibility(View.VISIBLE);
            relative_layout.setVisibility(View.INVISIBLE);
            fixedRadioButton.setChecked(true);

            weeks.setText(""+profileTime.getWeeks());
            days.setText(""+profileTime.getDays());
            hours.setText(""+profileTime.getHours());
            minutes.setText(""+profileTime.getMinutes());
        }
        else if(profileTime.getProfileTimeType() == ProfileTime.ProfileTimeType.RELATIVE) {
            fixed_layout.setVisibility(View.INVISIBLE);
            relative_layout.setVisibility(View.VISIBLE);
            relativeRadioButton.setChecked(true);

            // MONDAY preselects position 0 and any other FixedType position 1; on save, position 0
            // becomes MONDAY and any other position NEXT_WEEKDAY.
            spinner.setSelection(profileTime.getFixedType() == ProfileTime.FixedType.MONDAY ? 0 : 1);

            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(profileTime.getHours());
            timePicker.setCurrentMinute(profileTime.getMinutes());

        }
        else { // INDEFINITE
            fixed_layout.setVisibility(View.INVISIBLE);
            relative_layout.setVisibility(View.INVISIBLE);
            foreverRadioButton.setChecked(true);
        }

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.profile_time_selection_radio_group);

        // Switching modes only shows or hides the layouts; values in hidden fields stay but are
        // ignored on save.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.profile_time_selection_radio_button_absolute) {
                    dialog.findViewById(R.id.profile_time_selection_absolute_layout).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.profile_time_selection_relative_layout).setVisibility(View.INVISIBLE);
                }
                else if(checkedId == R.id.profile_time_selection_radio_button_relative) {
                    dialog.findViewById(R.id.profile_time_selection_absolute_layout).setVisibility(View.INVISIBLE);
                    dialog.findViewById(R.id.profile_time_selection_relative_layout).setVisibility(View.VISIBLE);
                }
                else {
                    dialog.findViewById(R.id.profile_time_selection_relative_layout).setVisibility(View.INVISIBLE);
                    dialog.findViewById(R.id.profile_time_selection_absolute_layout).setVisibility(View.INVISIBLE);
                }
            }
        });

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh from the checked mode, so fields of the other modes are not carried
                // over.
                ProfileTime profileTime = new ProfileTime();
                if(relativeRadioButton.isChecked()) {
                    profileTime.setProfileTimeType(ProfileTime.ProfileTimeType.RELATIVE);

                    int position = spinner.getSelectedItemPosition();
                    profileTime.setFixedType(position == 0 ? ProfileTime.FixedType.MONDAY : ProfileTime.FixedType.NEXT_WEEKDAY);

                    profileTime.setHours(timePicker.getCurrentHour());
                    profileTime.setMinutes(timePicker.getCurrentMinute());
                }
                else if(fixedRadioButton.isChecked()) {
                    profileTime.setProfileTimeType(ProfileTime.ProfileTimeType.FIXED);

                    // Empty or non-numeric text in any of the four fields aborts the save and
                    // leaves the dialog open.
                    try {
                        profileTime.setWeeks(Integer.parseInt(weeks.getText().toString()));
                        profileTime.setDays(Integer.parseInt(days.getText().toString()));
                        profileTime.setHours(Integer.parseInt(hours.getText().toString()));
                        profileTime.setMinutes(Integer.parseInt(minutes.getText().toString()));
                    } catch (NumberFormatException nfex) {
                        nfex.printStackTrace();
                        return;
                    }
                }
                else if(foreverRadioButton.isChecked()) {
                    profileTime.setProfileTimeType(ProfileTime.ProfileTimeType.INDEFINITE);
                }

                // The sent DTO holds only the key and the duration string; the local profile is
                // updated as well before the redraw.
                ProfileDTO profileDTO = new ProfileDTO();
                profileDTO.setKey(mProfileDTO.getKey());
                profileDTO.setDefaultDuration(profileTime.toString());

                mProfileDTO.setDefaultDuration(profileTime.toString());
                mProfileEditListener.updateProfile(profileDTO);
                refresh();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation with the removal help text; only a REMOVE setting reaches the
     * listener's removeProfile on OK, and other types close without effect.
     */
    private void createAndShowConfirmDialog(final ProfileSetting setting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(setting.getTitle());
        TextView titleText = new TextView(mContext);
        titleText.setText(mContext.getText(R.string.profile_setting_remove_profile_help_text));
        builder.setView(titleText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mProfileEditListener != null) {

                    switch (setting.getSettingType()) {
                        case REMOVE:
                            mProfileEditListener.removeProfile(setting.getProfile());
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Checkbox dialog used for the RECORD_CALLS row. The box starts from the row profile's
     * recording flag, which must be non-null for the unboxing. OK stores the value in mProfileDTO
     * and sends it under the row profile's key.
     */
    private void createAndShowBooleanInputDialog(final ProfileSetting setting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(setting.getTitle());
        final CheckBox input = new CheckBox(mContext);
        input.setText(setting.getTitle());
        if ( setting.getSettingType() == ProfileSetting.ProfileSettingType.RECORD_CALLS ) {
            input.setChecked(setting.getProfile().getRecordCalls());
        }
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mProfileEditListener != null) {
                    ProfileDTO profileDTO = new ProfileDTO();
                    profileDTO.setKey(setting.getProfile().getKey());
                    switch (setting.getSettingType()) {
                        case RECORD_CALLS:
                            profileDTO.setRecordCalls(input.isChecked());
                            mProfileDTO.setRecordCalls(input.isChecked());
                            refresh();
                            mProfileEditListener.updateProfile(profileDTO);
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Text editor for single values. The number flag only changes the keyboard type. Nothing is
     * sent when the text equals the current value, ignoring case. Numeric fields are parsed with
     * Integer.parseInt, and empty text or an out-of-range value is logged and not sent.
     */
    private void createAndShowTextInputDialog(final ProfileSetting setting, boolean number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(setting.getTitle());
        final EditText input = new EditText(mContext);
        input.setText(setting.getValue(mContext));
        // Only the keyboard type changes; the text is not checked until a numeric case parses it.
        input.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compared with equalsIgnoreCase, so a description changed only in letter case is
                // not saved.
                if (!input.getText().toString().equalsIgnoreCase(setting.getValue(mContext))) {
                    if (mProfileEditListener != null) {
                        ProfileDTO profileDTO = new ProfileDTO();
                        profileDTO.setKey(setting.getProfile().getKey());
                        // One try block covers every case. In the loops the parse comes before
                        // each update and the text is the same each time, so either every affected
                        // profile is updated or none is.
                        try {
                        switch (setting.getSettingType()) {
                            case DESCRIPTION:
                                // Description and operator note are stored in mProfileDTO and sent
                                // under the row profile's key.
                                profileDTO.setDescription(input.getText().toString());
                                mProfileDTO.setDescription(input.getText().toString());
                                refresh();
                                mProfileEditListener.updateProfile(profileDTO);
                                break;
                            case PREDEFINED_OPERATOR_NOTE:
                                profileDTO.setOperatorNote(input.getText().toString());
                                mProfileDTO.setOperatorNote(input.getText().toString());
                                refresh();
                                mProfileEditListener.updateProfile(profileDTO);
                                break;
                            case SECONDS_OF_DELAY_BEFORE_REDIRECT:
                                for ( ProfileDTO profile : setting.getAffectedProfiles() ) {
                                    // Example: the text 20 sets secondsOfDelay to 20 in each
                                    // affected profile's call forwarding and sends that forwarding
                                    // for each profile.
                                    profile.getCallForwarding().setSecondsOfDelay(Integer.parseInt(input.getText().toString()));
                                    profileDTO = new ProfileDTO();
                                    profileDTO.setCallForwarding(profile.getCallForwarding());
                                    profileDTO.setKey(profile.getKey());
                                    mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                            case MEX_DELAY:
                                for ( ProfileDTO profile : setting.getAffectedProfiles() ) {
                                    profile.getParallelCalls().setMexDelay(Integer.parseInt(input.getText().toString()));
                                    profileDTO = new ProfileDTO();
                                profileDTO.setParallelCalls(profile.getParallelCalls());
                                profileDTO.setKey(profile.getKey());
                                mProfileEditListener.updateProfile(profileDTO);
                                }
                                refresh();
                                break;
                            case PLUS_ID:
                                // The plus id is stored only in mProfileDTO and sent under the row
                                // profile's key; the text is parsed once for each.
                                profileDTO.setPlusId(Integer.parseInt(input.getText().toString()));
                                mProfileDTO.setPlusId(Integer.parseInt(input.getText().toString()));
                                refresh();
                                mProfileEditListener.updateProfile(profileDTO);
                                break;
                        }
                        } catch (NumberFormatException nfex) {
                            nfex.printStackTrace();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Lists for the add-profile-control spinner every profile that sits in a group of more than
     * one, labelled by its description, since a profile alone in its group is already separate.
     * Example: groups [A, B] and [C] offer A and B. With no extension or no groups the spinner
     * opens empty.
     */
    public void addSetting(ProfileSetting setting, List<List<ProfileDTO>> profiles) {
        ArrayList<String> profileOptions = new ArrayList<String>();
        ArrayList<Object> profileValues = new ArrayList<Object>();
        if ( mExtensionDTO != null && profiles != null) {
            for (List<ProfileDTO> profileSubList : profiles) {
                if ( profileSubList.size() > 1) {
                    for (ProfileDTO selectableProfile : profileSubList) {
                        profileOptions.add(selectableProfile.getDescription());
                        profileValues.add(selectableProfile);
                    }
                }
            }
        }
        createAndShowSpinnerDialog(setting, profileOptions, profileValues, 0);

    }

    /**
     * Row delete events reuse the removal confirmation, so only REMOVE rows lead to a removal.
     */
    @Override
    public void delete(ProfileSetting setting) {
        createAndShowConfirmDialog(setting);
    }

    /**
     * Stores the customer whose accessible main numbers selectMainNumberDialog lists.
     */
    public void updateCustomer(ProfileEditActivity profileEditActivity, CustomerDTO result) {
        mCustomer = result;
    }

    /**
     * Lets the user pick one of the customer's accessible main numbers for the row's caller-id
     * type; without a customer no dialog opens. The chosen number and the MAIN_ANUMBER type are
     * set on each affected profile and sent, and cancelling saves nothing and only redraws the
     * list.
     */
    public void selectMainNumberDialog(final ProfileSetting profileSetting) {
        if ( mCustomer != null ) {
            List<MainNumberDTO> mainNumbers = mCustomer.getAccessibleMainNumbers();
            final ValtatixListAdapter listAdapter = new ValtatixListAdapter(mContext);
            // Each accessible main number becomes one list entry, in list order.
            for (MainNumberDTO mainNumber : mainNumbers) {
                listAdapter.addObject(new Listable.MainNumberListable(mainNumber));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refresh();
                }
            });
            builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only CALLERID_FIXED and CALLERID_MOBILE rows are handled; any other setting
                    // type closes the list without saving.
                    if ( profileSetting.getSettingType() == ProfileSetting.ProfileSettingType.CALLERID_FIXED ) {
                        for (ProfileDTO profile : profileSetting.getAffectedProfiles() ) {
                            profile.getCallerId().setFixedCallerIdType(ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER);
                            // which is the tapped position in listAdapter, whose items wrap the
                            // MainNumberDTO objects in the order they were added.
                            profile.getCallerId().setFixedMainNumber((MainNumberDTO) listAdapter.getItem(which).getData());
                            ProfileDTO updateProfile = new ProfileDTO();
                            updateProfile.setKey(profile.getKey());
                            updateProfile.setCallerId(profile.getCallerId());
                            mProfileEditListener.updateProfile(updateProfile);
                        }
                        refresh();
                    } else if (profileSetting.getSettingType() == ProfileSetting.ProfileSettingType.CALLERID_MOBILE) {
                        for (ProfileDTO profile : profileSetting.getAffectedProfiles() ) {
                            profile.getCallerId().setMexCallerIdType(ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER);
                            profile.getCallerId().setMexMainNumber((MainNumberDTO) listAdapter.getItem(which).getData());
                            ProfileDTO updateProfile = new ProfileDTO();
                            updateProfile.setKey(profile.getKey());
                            updateProfile.setCallerId(profile.getCallerId());
                            mProfileEditListener.updateProfile(updateProfile);
                        }
                        refresh();
                    }
                }
            });
            builder.show();

        }
    }

    /**
     * Only RECORD_CALLS checkboxes are handled; the value is set on each profile the row covers
     * and sent as a key-plus-flag update.
     */
    @Override
    public void singleCheckBoxChanged(final ProfileCheckBoxSetting cbs, final boolean value) {
        if ( cbs.getSettingType() == ProfileSetting.ProfileSettingType.RECORD_CALLS ) {
            for ( ProfileDTO profile : cbs.getAffectedProfiles() ) {
                profile.setRecordCalls(value);
                ProfileDTO profileDTO = new ProfileDTO();
                profileDTO.setKey(profile.getKey());
                profileDTO.setRecordCalls(value);
                mProfileEditListener.updateProfile(profileDTO);
            }
            refresh();
        }
    }

    /**
     * Any notification change sends the whole mPushTypes list, so the listener receives every push
     * type's settings rather than only the changed row.
     */
    @Override
    public void notificationSettingChanged(final int position, final ProfileNotificationSetting setting) {
        mProfileEditListener.updateNotifications(mPushTypes);
        refresh();
    }

    /**
     * Callbacks through which this view hands every change, removal, sound request and
     * notification list to its owner; the view does not save anything itself.
     */
    public interface ProfileEditListener {
        void updateProfile(ProfileDTO profileDTO);
        void removeProfile(ProfileDTO profileDTO);
        void playReferEntrySound(ReferEntryDTO refEntry);
        void updateNotifications(List<PushtypeDTO> pushTypes);
    }
}
