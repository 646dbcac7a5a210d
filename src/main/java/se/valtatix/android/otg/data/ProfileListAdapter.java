/*
 * Backs an expandable list of profile groups, each a ProfileGroup whose first profile stands for
 * the group header. A header click edits or activates that first profile. Each child row offers an
 * activate-now button and an activate-until button, which opens a date and time dialog. Every
 * outcome goes to a single ActivateProfileListener, and nothing happens when none is set.
 * Suggested end times come from the profile's current end, or else from its parsed default
 * duration.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.dialog.TimeDateSelectorDialog;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.ProfileDuration;
import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileListAdapter extends BaseExpandableListAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(ProfileListAdapter.class);

    /**
     * Looked up by group position, so keys are expected to run from 0 to size minus 1; a missing
     * key makes get return null.
     */
    private SparseArray<ProfileGroup> mGroups;
    private LayoutInflater mInflater;
    private Activity mActivity;
    /**
     * Tag value that marks a header view as the settings control; it is compared ignoring case.
     */
    private final String SETTING_TAG = "settings";
    private boolean mLoggedInUsersProfiles = false;

    public ProfileListAdapter(Activity activity, SparseArray<ProfileGroup> groups, boolean loggedInUser) {
        mActivity = activity;
        mGroups = groups;
        mInflater = activity.getLayoutInflater();
        mLoggedInUsersProfiles = loggedInUser;
    }

    public void setGroups(SparseArray<ProfileGroup> groups) {
        // Empties the old array before replacing it, so any other holder of that array sees it
        // emptied too.
        mGroups.clear();
        mGroups = groups;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Group and child ids are all 0, and hasStableIds reports false to match.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_presence_dialog_list_group, null);
        }

        // A new listener is made on each bind and captures groupPosition, so a recycled header
        // acts on the group it now shows.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the group at click time rather than using the group bound below.
                List<ProfileDTO> profiles = mGroups.get(groupPosition).getChildren();
                ProfileDTO profile = null;
                if (profiles != null && profiles.size() > 0) {
                    profile = profiles.get(0);
                }

                // The clicked view's tag picks the action: a settings tag edits the first profile,
                // and anything else activates it.
                if (v.getTag() instanceof String && ((String) v.getTag()).equalsIgnoreCase(SETTING_TAG)) {
                    if (profile != null) {
                        dispatchEditProfile(profile);
                    }
                } else {
                    if (profile != null) {
                        ProfileDuration profileDuration = null;
                        try {
                            // A parse failure is logged and then treated like an indefinite
                            // duration.
                            profileDuration = DateFormatHelper.parseDefaultDuration(profile.getDefaultDuration());
                        } catch (IOException e) {
                            LOG.debug("ProfileDuration Error parsing profile duration", e);
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());

                        // An active profile with an end time only moves the calendar and
                        // dispatches nothing. Otherwise, a default duration ending two hours from
                        // now dispatches that end time, while an indefinite or missing duration
                        // dispatches null.
                        if (profile.getActive() && profile.getActiveUntil() != null) {
                            cal.setTime(profile.getActiveUntil());
                        } else if (profileDuration == null || profileDuration.getType() == ProfileDuration.Type.INDEFINITE) {
                            dispatchActivateProfile(profile, null);
                        } else {
                            cal.setTime(profileDuration.getDurationEnd());
                            dispatchActivateProfile(profile, cal.getTime());
                        }
                    }
                }
            }
        };

        final ProfileGroup group = (ProfileGroup) getGroup(groupPosition);

        // Text view
        final TextView listItemText = (TextView) convertView.findViewById(R.id.dialog_list_item_text);
        listItemText.setText(group.getTitle());

        View clickArea = convertView.findViewById(R.id.click_area);
        clickArea.setOnClickListener(onClickListener);

        // Image view
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.dialog_list_item_group_image);
        // Uses the first child's available flag, so each group needs at least one profile.
        if (group.getChildren().get(0).getAvailable()) {
            imageView.setImageResource(R.drawable.profile_online_oval);
        } else {
            imageView.setImageResource(R.drawable.profile_offline_oval);
        }

        ImageView rightImage = (ImageView)convertView.findViewById(R.id.group_info_image);
        rightImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(mActivity, R.drawable.ic_info_outline_white_24dp, mActivity.getResources().getColor(R.color.flow_mid_grey)));

        // Separator
        View separator = convertView.findViewById(R.id.fragment_presence_separator);
        // The first header has no separator above it.
        if (groupPosition == 0) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }

        // The settings icon is hidden for every profile list.
        ImageView settingImage = (ImageView) convertView.findViewById(R.id.group_setting);
        settingImage.setTag(SETTING_TAG);
        if (mLoggedInUsersProfiles) {
            settingImage.setVisibility(View.INVISIBLE);
        } else {
            settingImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ProfileDTO profile = (ProfileDTO) getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_presence_dialog_list_item_child, null);
        }

        final View forNowButton = convertView.findViewById(R.id.fragment_presence_dialog_activate_for_now_button);
        // The tag is reset on every bind, and the listener reads the profile from the tag, so a
        // recycled row's button acts on the profile it now shows.
        forNowButton.setTag(profile);
        forNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null end time activates the profile until further notice.
                dispatchActivateProfile((ProfileDTO) v.getTag(), null);
            }
        });

        ProfileDuration profileDuration = null;
        try {
            profileDuration = DateFormatHelper.parseDefaultDuration(profile.getDefaultDuration());
        } catch (IOException e) {
            LOG.debug("ProfileDuration Error parsing profile duration" + e.getMessage());
        }

        // Starting time for the until dialog: now, replaced by the active profile's end time, or
        // else by the end of a non-indefinite default duration.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if (profile.getActive() && profile.getActiveUntil() != null) {
            cal.setTime(profile.getActiveUntil());
        } else if (profileDuration != null && profileDuration.getType() != ProfileDuration.Type.INDEFINITE) {
            cal.setTime(profileDuration.getDurationEnd());
        }

        final View activate_until_button = convertView.findViewById(R.id.fragment_presence_dialog_activate_until_button);
        final ImageView activate_until_icon = (ImageView)convertView.findViewById(R.id.fragment_presence_dialog_activate_until_icon);
        activate_until_icon.setImageDrawable(ImageHelperUtils.getDrawableInColor(activate_until_icon.getContext(), R.drawable.ic_arrow_forward_white_24dp, activate_until_icon.getContext().getResources().getColor(R.color.apptheme_base_color)));

        // A null or false default-profile flag shows the until button and icon; only profiles
        // marked as default hide them.
        if (profile.getDefaultProfile() == null || profile.getDefaultProfile() == false) {
            activate_until_button.setVisibility(View.VISIBLE);
            activate_until_icon.setVisibility(View.VISIBLE);
        } else {
            activate_until_button.setVisibility(View.GONE);
            activate_until_icon.setVisibility(View.GONE);
        }

        activate_until_button.setTag(profile);
        activate_until_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this row's calendar, fixed when the row was bound, as the dialog's
                // starting time.
                setTimeSelection((ProfileDTO) v.getTag(), cal);
            }
        });

        return convertView;
    }

    /**
     * The dialog receives whichever listener is set at the moment it opens.
     */
    private void setTimeSelection(ProfileDTO profile, Calendar calendar) {
        TimeDateSelectorDialog timeDateSelectorDialog = new TimeDateSelectorDialog(mActivity, calendar, profile);
        timeDateSelectorDialog.setTimeDateSelectorListener(listener);
        timeDateSelectorDialog.show();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; their buttons take the clicks.
        return false;
    }

    /**
     * Single slot: addActivateProfileListener replaces any earlier listener instead of adding
     * another.
     */
    private ActivateProfileListener listener = null;

    public void addActivateProfileListener(ActivateProfileListener listener) {
        this.listener = listener;
    }

    private void dispatchActivateProfile(final ProfileDTO profile, Date date) {
        // Drops the event without notice when no listener is set.
        if (listener != null) {
            listener.activateProfile(profile, date);
        }
    }

    private void dispatchEditProfile(ProfileDTO profile) {
        if (listener != null) {
            listener.editProfile(profile);
        }
    }

    /**
     * Empties the groups array the adapter was given, which the caller may also hold.
     */
    public void clear() {
        mGroups.clear();
    }

    /**
     * Receives activations with an end time, where null means until further notice, and requests
     * to edit a profile.
     */
    public interface ActivateProfileListener {
        public abstract void activateProfile(final ProfileDTO profile, final Date activeUntil);
        public abstract void editProfile(final ProfileDTO profile);
    }
}
