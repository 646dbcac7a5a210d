/*
 * Builds the settings screen as a ListView of Setting rows, taking each row's starting value from
 * one of two SharedPreferences stores: a regular one, and a multi-process one for contact sync,
 * lookup period and notification alert. Tapping a row, or a widget inside a row, opens a choice
 * dialog or starts another activity. A choice writes the preference, updates the row's Setting and
 * refreshes both adapters, and several choices also ask the data service to reload its main
 * content. A second adapter holds the colleague and contact rows, which appear inside a dialog
 * rather than in the main list. The lookup maps and label arrays that dialogs and getView read are
 * filled at the start of onCreateView, so they hold nothing before that has run.
 */
package se.valtatix.android.otg.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.AboutActivity;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.ProfileEditActivity;
import se.valtatix.android.otg.activity.ProfileSelectionActivity;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.ProfileHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;

/**
 * Settings screen fragment, registered with FragmentType.SETTINGS by its constructor.
 */
public class SettingsFragment extends ValtatixFragment {
    private final Logger LOG = LoggerFactory.getLogger(SettingsFragment.class);
    /**
     * These ids mark rows that open screens or dialogs rather than hold a stored preference; the
     * item click handler and getView pick their behaviour by comparing a row's preferenceId with
     * them.
     */
    private final String PROFILES_REFER_ANNOUNCE_BUTTON = "PROFILES_REFER_ANNOUNCE_BUTTON";
    private final String PROFILES_CALLER_ID_BUTTON = "PROFILES_CALLER_ID_BUTTON";
    private final String PROFILES_EDIT_NOTIFICATIONS = "PROFILES_EDIT_NOTIFICATIONS";
    private final String PROFILES_RECORD_CALLS_BUTTON = "PROFILES_RECORD_CALLS_BUTTON";
    private final String MOBILE_DATA_BUTTON = "MOBILE_DATA_BUTTON";
    private final String ABOUT_BUTTON = "ABOUT_BUTTON";
    private final String PROFILES_SETTINGS_BUTTON = "PROFILES_SETTINGS_BUTTON";
    private final String PROFILES_CALL_FORWARDING_BUTTON = "PROFILES_CALL_FORWARDING_BUTTON";
    private final String COLLEAGUES_AND_CONTACTS_BUTTON = "COLLEAGUES_AND_CONTACTS_BUTTON";
    private final String PROFILES_CALL_INCOMING_CALL_BUTTON = "PROFILES_CALL_INCOMING_CALL_BUTTON";

    /**
     * Regular preference store, holding the call method, sort order, positioning, colleague
     * grouping and hidden groups.
     */
    private SharedPreferences mPreferences;
    /**
     * Multi-process preference store, holding the contact sync sources, the lookup period and the
     * notification alert toggle; toggles read Setting.getMultiProcessMode to decide which store
     * they write.
     */
    private SharedPreferences mMultiProcessPreferences;
    /**
     * Adapter for the main list on the fragment's own layout.
     */
    private SettingsAdapter mSettingAdapter;
    /**
     * Adapter for the rows shown in the colleagues and contacts dialog; every dialog callback
     * refreshes both adapters, because a choice may change a row in either list.
     */
    private SettingsAdapter mContactsSettingAdapter;

    /**
     * Rows are kept as fields so dialog callbacks can update the value shown after a choice; a row
     * appears only once onCreateView has added it to an adapter.
     */
    private Setting mNotificationVibrateSoundSetting;
    private Setting mCallMethodSetting;
    private Setting mParMethodSetting;
    private Setting mSharePositionSetting;
    private Setting mSortOrderSetting;
    private Setting mAboutSetting;
    private Setting mRecordCallsSettings;
    private Setting mNotificationsSettings;
    private Setting mCallerIDSettings;
    private Setting mReferAnnounceSettings;
    private Setting mProfileSettings;
    private Setting mCallForwardingSettings;
    private Setting mIncomingCallsSettings;
    private Setting mGroupsToShowSetting;
    private Setting mGroupContactsSetting;
    private Setting mShowExternalContactsSetting;
    private Setting mSyncExternalContactsSetting;
    private Setting mMobileDataSetting;

    /**
     * Display labels for the call methods. onCreateView fills it in mCallOptions order, but
     * setupCallOptions later replaces it with a shorter array in a different order, so the call
     * dialog maps a tapped label back through nameToOption rather than by index.
     */
    private String[] mCallOptionsStrings;

    /**
     * Sort labels, index-aligned with mSortOrder, so the sort dialog can store mSortOrder[which]
     * directly.
     */
    private String[] mSortOrderStrings;

    /**
     * Lookup-period labels; their index order is the order the switch in createPARSettingsDialog
     * relies on.
     */
    private String[] parOptions;

    /**
     * Values stored under tvx-call-settings; the one at index 4 is paired with the mexa label.
     */
    private final String[] mCallOptions = {"ask", "direct", "dialback", "softphone", "autodial"};

    /**
     * Values stored under tvx-sort-order.
     */
    private final String[] mSortOrder = {"firstname", "lastname", "extension"};


    /**
     * Maps a stored key to the text shown under a regular row. It holds call keys to call labels,
     * sort keys to sort labels, and lookup-period labels to short duration texts. A row whose
     * value is not a key shows no value text.
     */
    private HashMap<String, String> optionsToName = new HashMap<String, String>();

    /**
     * Maps a stored lookup period in milliseconds to its label, which optionsToName then turns
     * into display text. For example DAY_MILLISECONDS gives the day label, which gives the one_day
     * string.
     */
    private HashMap<Long, String> parOptionsToName = new HashMap<Long, String>();

    /**
     * Reverse of the call part of optionsToName: a call label maps to the key stored when that
     * label is chosen.
     */
    private HashMap<String, String> nameToOption = new HashMap<String, String>();

    /**
     * Built on first use, once a logged-in extension is known, then reused; its entries stay as
     * they were when it was built.
     */
    private Dialog mCallSettingsDialog = null;

    /**
     * Built on first tap of the lookup-period row, then reused.
     */
    private Dialog mPARSettingsDialog = null;

    /**
     * Built in onCreateView, so it exists for any click that can reach it.
     */
    private Dialog mSortOrderDialog = null;

    /**
     * Set by getView when it binds the mobile data row and read by isEnabled; it stays false until
     * that row has been bound with a SIM card present.
     */
    private boolean mobileDataVisible = false;

    /**
     * One list row: a display name, a string or boolean value (depending on the constructor), a
     * type that picks the layout, the preference key, and whether a toggle writes to the
     * multi-process store.
     */
    private class Setting {

        /**
         * The type values are also stored as view tags, which getView checks before reusing a
         * recycled view.
         */
        public static final int TOGGLE_TYPE = 0;
        public static final int REGULAR_TYPE = 1;
        public static final int BUTTON_TYPE = 2;
        public static final int MULTIPLE_SELECT = 3;

        /**
         * Rows are regular unless setType says otherwise.
         */
        private int type = REGULAR_TYPE;
        /**
         * An empty id matches none of the ids that the click handlers compare against.
         */
        private String preferenceId = "";
        private String settingName = "";
        private String value = "";
        private boolean booleanValue = false;
        /**
         * Consulted only by the toggle listener when it chooses which preference store to edit.
         */
        private boolean multiProcessMode = false;

        /**
         * String-valued row; booleanValue stays false.
         */
        public Setting(String name, String value) {
            this.settingName = name;
            this.value = value;
        }

        /**
         * Boolean-valued row used for toggles; value stays the empty string.
         */
        public Setting(String name, boolean value) {
            this.settingName = name;
            this.booleanValue = value;
        }

        public String getSettingName() {
            return settingName;
        }

        public String getValue() {
            return value;
        }

        public boolean getBooleanValue() {
            return booleanValue;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        public void setPreferenceId(String id) {
            this.preferenceId = id;
        }

        public void setMultiProcessMode(boolean is_multi) {
            this.multiProcessMode = is_multi;
        }

        public boolean getMultiProcessMode() {
            return multiProcessMode;
        }

        public String getPreferenceId() {
            return this.preferenceId;
        }

        public void setBooleanValue(boolean checked) {
            this.booleanValue = checked;
        }

        public void setValue(String val) {
            this.value = val;
        }
    }

    /**
     * Serves Setting rows in the order they were added, inflating a layout by row type. Each
     * getView call also wires that row's click or change listeners, so listeners are replaced
     * every time a row is rebound.
     */
    private class SettingsAdapter extends BaseAdapter {

        /**
         * There is no removal method, so the order of addSetting calls fixes the row order.
         */
        private ArrayList<Setting> settings = new ArrayList<Setting>();

        private LayoutInflater mInflater = null;

        public SettingsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Callers must call notifyDataSetChanged afterwards for a shown list to pick up the new
         * row.
         */
        public void addSetting(Setting setting) {
            settings.add(setting);
        }

        @Override
        public int getCount() {
            return settings.size();
        }

        @Override
        public Setting getItem(int i) {
            return settings.get(i);
        }


        /**
         * Every row reports id 0, so the click handlers identify rows by position and preferenceId
         * instead.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * The mobile data row is not clickable until getView has found a SIM card; any other row
         * uses BaseAdapter's default of enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            if (mobileDataVisible == false && settings.get(position).getPreferenceId() == MOBILE_DATA_BUTTON) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * A recycled view is reused only when its tag equals the row's type; otherwise a fresh
         * layout is inflated. Button and multiple-select rows share one layout but carry different
         * tags, so they are never reused for each other.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // No view to recycle, so one is inflated for the row's type and tagged with that type.
            if (view == null) {
                if (getItem(i).getType() == Setting.REGULAR_TYPE) {
                    view = mInflater.inflate(R.layout.fragment_settings_element_regular, null);
                    view.setTag(Setting.REGULAR_TYPE);
                } else if (getItem(i).getType() == Setting.TOGGLE_TYPE) {
                    view = mInflater.inflate(R.layout.fragment_settings_element_toggle, null);
                    view.setTag(Setting.TOGGLE_TYPE);
                } else if (getItem(i).getType() == Setting.BUTTON_TYPE) {
                    view = mInflater.inflate(R.layout.fragment_settings_element_button, null);
                    view.setTag(Setting.BUTTON_TYPE);
                } else if (getItem(i).getType() == Setting.MULTIPLE_SELECT) {
                    view = mInflater.inflate(R.layout.fragment_settings_element_button, null);
                    view.setTag(Setting.MULTIPLE_SELECT);
                }
            } else {
                // A missing tag, or a tag naming another row type, means the recycled view has the
                // wrong layout, so a fresh one is inflated.
                if (view.getTag() == null || getItem(i).getType() != (Integer) view.getTag()) {
                    if (getItem(i).getType() == Setting.REGULAR_TYPE) {
                        view = mInflater.inflate(R.layout.fragment_settings_element_regular, null);
                        view.setTag(Setting.REGULAR_TYPE);
                    } else if (getItem(i).getType() == Setting.TOGGLE_TYPE) {
                        view = mInflater.inflate(R.layout.fragment_settings_element_toggle, null);
                        view.setTag(Setting.TOGGLE_TYPE);
                    } else if (getItem(i).getType() == Setting.BUTTON_TYPE) {
                        view = mInflater.inflate(R.layout.fragment_settings_element_button, null);
                        view.setTag(Setting.BUTTON_TYPE);
                    } else if (getItem(i).getType() == Setting.MULTIPLE_SELECT) {
                        view = mInflater.inflate(R.layout.fragment_settings_element_button, null);
                        view.setTag(Setting.MULTIPLE_SELECT);
                    }
                }
            }

            // Regular rows split four ways by preferenceId: contact sync, mobile data, the
            // colleagues entry, and every other row.
            if (getItem(i).getType() == Setting.REGULAR_TYPE) {
                TextView setting_name = (TextView) view.findViewById(R.id.settings_element_regular_title);
                TextView setting_value = (TextView) view.findViewById(R.id.settings_element_regular_value);
                setting_name.setVisibility(View.VISIBLE);
                setting_value.setVisibility(View.VISIBLE);
                // The sync row reads the multi-process store again on each bind, so its summary
                // follows changes written by the background sync task.
                if (getItem(i).getPreferenceId().equals("tvx-sync-contacts-types")) {
                    Setting getItem = getItem(i);
                    String currentValue = mMultiProcessPreferences.getString("tvx-sync-contacts-types", "");
                    getItem.setValue(currentValue);
                    String title = (getItem(i).getSettingName());
                    setting_name.setText(title);
                    String value;
                    // The summary is "all" only when the stored text contains each of the three
                    // source labels, "some" when it contains fewer, and "none" when it is empty.
                    // For example, a value with the bound and personal labels but not the shared
                    // one shows "some".
                    if (getItem.getValue() != null && !getItem.getValue().isEmpty()) {
                        boolean isAll = true;
                        if (!getItem.getValue().contains(getString(R.string.contact_src_bound))) {
                            isAll = false;
                        }
                        if (!getItem.getValue().contains(getString(R.string.contact_src_personal))) {
                            isAll = false;
                        }
                        if (!getItem.getValue().contains(getString(R.string.contact_src_shared))) {
                            isAll = false;
                        }
                        if (isAll) {
                            value = getString(R.string.all);
                        } else {
                            value = getString(R.string.some);
                        }
                    } else {
                        value = getString(R.string.none);
                    }
                    setting_value.setText(value);

                    title = getString(R.string.select_groups_to_sync_dialog_title);
                    final String key = "tvx-sync-contacts-types";
                    // The dialog is rebuilt on every bind with the current selection. Because
                    // confirming it refreshes the adapters, the next tap shows the updated choice.
                    final Dialog dialog = createMultipleChoiceDialog(title, key, new String[]{getString(R.string.contact_src_bound), getString(R.string.contact_src_personal), getString(R.string.contact_src_shared)}, currentValue);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.show();
                        }
                    });

                } else if (getItem(i).getPreferenceId().equals(MOBILE_DATA_BUTTON)) {
                    // When the data service is missing, the row is left as it was last bound.
                    if (MainActivity.getServices().getDataService() != null) {
                        ExtensionDTO userExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        String title = getString(R.string.mobile_data);
                        setting_name.setText(title);
                        setting_value.setVisibility(View.GONE);
                        // The row is shown only when the logged-in extension has a mobile
                        // subscription with at least one SIM card; otherwise its title is hidden
                        // and isEnabled reports it as disabled.
                        if (userExtension != null && userExtension.getMobileSubscription() != null && userExtension.getMobileSubscription().getSimcards() != null && userExtension.getMobileSubscription().getSimcards().size() != 0) {
                            setting_name.setVisibility(View.VISIBLE);
                            view.setEnabled(true);
                            mobileDataVisible = true;
                        } else {
                            setting_name.setVisibility(View.GONE);
                            mobileDataVisible = false;
                        }
                        // Asks the list to re-query, so isEnabled sees the updated
                        // mobileDataVisible.
                        notifyDataSetChanged();
                    }
                } else if (getItem(i).getPreferenceId().equals(COLLEAGUES_AND_CONTACTS_BUTTON)) {
                    String title = getString(R.string.settings_colleagues_and_contacts);
                    setting_name.setText(title);
                    setting_value.setVisibility(View.GONE);
                } else {
                    setting_name.setText(getItem(i).getSettingName());
                    String sValue = optionsToName.get(getItem(i).getValue());
                    setting_value.setText(sValue);
                    // The tag carries the preference key to the click listener below, since the
                    // listener is shared code and does not capture the Setting.
                    setting_value.setTag(getItem(i).getPreferenceId());
                    setting_name.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(sValue)) {
                        setting_value.setVisibility(View.GONE);
                    } else {
                        setting_value.setVisibility(View.VISIBLE);
                    }

                    // Tapping the value text opens the same dialogs as tapping the row, for the
                    // call method and sort order keys.
                    setting_value.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String tag = (String) v.getTag();
                            if (tag == null) {
                                tag = "";
                            }
                            if (tag.equalsIgnoreCase("tvx-call-settings")) {
                                // The call dialog can be built only with bound services and a
                                // logged-in extension; without them nothing is shown.
                                if (mCallSettingsDialog == null) {
                                    if (MainActivity.getServices() != null
                                            && MainActivity.getServices()
                                            .hasBoundServices()) {
                                        ExtensionDTO userExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                                        if (userExtension != null) {
                                            setupCallOptionsFromExtensionDTO(
                                                    userExtension);
                                            createCallOptionsDialog();
                                        }
                                        if (mCallSettingsDialog != null) {
                                            mCallSettingsDialog.show();
                                        }
                                    }
                                } else {
                                    mCallSettingsDialog.show();
                                }
                            } else if (tag.equalsIgnoreCase("tvx-sort-order")) {
                                mSortOrderDialog.show();
                            }

                            // The host is notified when the dialog is opened, whatever the tag,
                            // not when a choice is made.
                            dispatchSettingsChanged((String) v.getTag());

                        }
                    });
                }

            } else if (getItem(i).getType() == Setting.TOGGLE_TYPE) {
                TextView setting_name = (TextView) view.findViewById(R.id.settings_element_toggle_title);
                setting_name.setText(getItem(i).getSettingName());
                ToggleButton setting_value = (ToggleButton) view.findViewById(R.id.settings_element_toggle_value);
                setting_value.setTag(getItem(i));
                setting_value.setChecked(getItem(i).getBooleanValue());
                setting_value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Setting setting = (Setting) buttonView.getTag();
                        setting.setBooleanValue(isChecked);
                        SharedPreferences.Editor editor;
                        // Rows marked multi-process, such as the notification alert, are written
                        // to the store other processes read.
                        if (setting.getMultiProcessMode()) {
                            editor = mMultiProcessPreferences.edit();
                        } else {
                            editor = mPreferences.edit();
                        }
                        editor.putBoolean(setting.getPreferenceId(), isChecked);

                        // Turning colleague grouping off also clears the hidden groups, and the
                        // rebind below hides the hidden-groups button, which is shown only while
                        // grouping is on.
                        if (setting.getPreferenceId() == "tvx-group-colleagues" && isChecked == false) {
                            editor.putString("tvx-hidden-groups", "");
                        }
                        editor.apply();

                        notifyDataSetChanged();
                        dispatchSettingsChanged(setting.getPreferenceId());
                        // Every toggle change asks the data service to reload the main content on
                        // its thread pool, which needs MainActivity's services and data service to
                        // be set.
                        RequestSettings rs = new RequestSettings(InternalApiDataService.CacheType.MAIN_CONTENT, true, null, "", false);
                        MainActivity.getServices().getDataService().requestOnThreadPool(rs);
                    }
                });
            } else if (getItem(i).getType() == Setting.MULTIPLE_SELECT) {
                if (getItem(i).getPreferenceId() == "tvx-hidden-groups") {
                    DirectoryDTO directoryDTO = MainActivity.getServices().getDataService().getCache().getDirectory();
                    boolean pbx = false;
                    boolean shared_voicemail = false;
                    if (directoryDTO != null) {
                        // The PBX entry is offered when the directory has both queue and refer
                        // lists, even empty ones; the shared voicemail entry needs at least one
                        // voicemail.
                        if (directoryDTO.getQueues() != null && directoryDTO.getRefers() != null) {
                            pbx = true;
                        }
                        if (directoryDTO.getVoicemails() != null && directoryDTO.getVoicemails().size() > 0) {
                            shared_voicemail = true;
                        }

                        // Departments are collected into a set, so each appears once; set
                        // iteration order is unspecified, so the dialog's order may differ between
                        // binds.
                        HashSet<String> groups = new HashSet<String>();
                        if (directoryDTO.getExtensions() != null) {
                            for (ExtensionDTO extension : directoryDTO.getExtensions()) {
                                if (extension.getContact() != null) {
                                    if (extension.getContact().getDepartment() != null) {
                                        if (!extension.getContact().getDepartment().isEmpty()) {
                                            groups.add(extension.getContact().getDepartment());
                                        }
                                    }
                                }
                            }
                        }

                        Object[] grps = groups.toArray();
                        // Size is departments + 1 for "other" + 1 for PBX if present + 1 for
                        // shared voicemail if present. For example, 3 departments with both extras
                        // give 6 slots: three departments, other, PBX, shared voicemail.
                        final String[] groupArray = new String[grps.length + (shared_voicemail == true ? 1 : 0)
                                + //Shared voicemail
                                1 + //Default group goes to "other"
                                (pbx == true ? 1 : 0) //PBX
                                ];
                        for (int j = 0; j < grps.length; j++) {
                            groupArray[j] = (String) grps[j];
                        }
                        groupArray[grps.length] = getString(R.string.extensions_group_other);
                        if (pbx) {
                            groupArray[grps.length + 1] = getString(R.string.title_pbx);
                        }
                        // Shared voicemail follows PBX when both exist; without PBX it takes the
                        // slot right after "other", so the array is always filled exactly.
                        if (shared_voicemail && pbx) {
                            groupArray[grps.length + 2] = getString(R.string.title_shared_vm);
                        } else if (shared_voicemail && !pbx) {
                            groupArray[grps.length + 1] = getString(R.string.title_shared_vm);
                        }
                        Button hide_groups_button = (Button) view.findViewById(R.id.settings_element_button);
                        String title = getString(R.string.settings_select_groups_to_hide);
                        hide_groups_button.setText(title);
                        // The button is hidden while colleague grouping is off; grouping defaults
                        // to on when nothing is stored.
                        boolean visibility = mPreferences.getBoolean("tvx-group-colleagues", true);
                        hide_groups_button.setVisibility((visibility == true ? View.VISIBLE : View.GONE));
                        hide_groups_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each tap reads the stored selection again, so the dialog opens
                                // with the latest saved groups checked.
                                String selectedGroups = mPreferences.getString("tvx-hidden-groups", "");
                                String title = getString(R.string.select_hide_groups_dialog_title);
                                final String key = "tvx-hidden-groups";
                                Dialog dialog = createMultipleChoiceDialog(title, key, groupArray, selectedGroups);
                                dialog.show();
                            }
                        });
                    }
                }

            }
            return view;
        }
    }

    /**
     * Factory used to obtain this fragment as a plain support Fragment.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Tags the fragment as the settings screen for code that reads its FragmentType.
     */
    public SettingsFragment() {
        this.setFragmentType(FragmentType.SETTINGS);
    }

    /**
     * Rebuilds mCallOptionsStrings from the account's capabilities. With none, only "direct" is
     * offered. Otherwise ask and direct come first, then softphone, dialback and mexa in that
     * order. For example, SIP and mexa but no call-me give [ask, direct, softphone, mexa].
     */
    private void setupCallOptions(boolean hasSipInfo, boolean hasCallMe,
    		boolean hasMexa, boolean isRoaming) {
        if (!hasSipInfo && !hasCallMe && !hasMexa) {
            mCallOptionsStrings = new String[1];
            mCallOptionsStrings[0] = getActivity().getString(
                    R.string.call_direct);
        } else {
            int nbrOfOptions = 2; // these are always selectable
            if (hasSipInfo) {
                nbrOfOptions++;
            }
            if (hasCallMe) {
                nbrOfOptions++;
            }
            if (hasMexa) {
                nbrOfOptions++;
            }

            // toArray fills this pre-sized array, and the result keeps the String[] type that
            // setItems needs.
            mCallOptionsStrings = new String[nbrOfOptions];
            ArrayList<String> options = new ArrayList<String>();
            options.add(getActivity().getString(R.string.call_ask));
            options.add(getActivity().getString(R.string.call_direct));
            if (hasSipInfo) {
                options.add(getActivity().getString(R.string.call_softphone));
            }
            if (hasCallMe) {
                options.add(getActivity().getString(R.string.call_dialback));
            }
            if (hasMexa) {
                options.add(getActivity().getString(R.string.call_mexa));
            }

            mCallOptionsStrings = options.toArray(mCallOptionsStrings);
        }
    }

    /**
     * Derives the capability flags from the logged-in extension, and needs the host activity to be
     * a ValtatixActivity for the cast. Softphone is offered when the extension has SIP info.
     */
    private void setupCallOptionsFromExtensionDTO(ExtensionDTO extensionDTO) {
        boolean isRoaming = ((ValtatixActivity) getActivity()).isRoaming();
        Utils.isTrafficControlled(extensionDTO);
        // The dialback and mexa flags both come from Utils.hasMexaFeature, so those two entries
        // appear together or not at all.
        boolean hasCallMe = Utils.hasMexaFeature(extensionDTO);
        boolean hasMexa = Utils.hasMexaFeature(extensionDTO);
        boolean canSoftPhone = extensionDTO.getSipInfo() != null;
        setupCallOptions(canSoftPhone, hasCallMe, hasMexa, isRoaming);
    }

    /**
     * Builds and caches a list dialog over the current mCallOptionsStrings. A choice maps the
     * label back to its key through nameToOption, commits it synchronously, and updates the call
     * method row in both lists.
     */
    private void createCallOptionsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(
                getResources()
                        .getString(
                                R.string.dialog_call_options_title))
                .setItems(mCallOptionsStrings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences.Editor editor = mPreferences.edit();
                                LOG.debug("Key call settings " + nameToOption.get(mCallOptionsStrings[which]));
                                // nameToOption holds every label setupCallOptions can produce, so
                                // each entry maps to one of the five stored keys.
                                editor.putString("tvx-call-settings",
                                        nameToOption.get(mCallOptionsStrings[which]));
                                editor.commit();
                                mCallMethodSetting
                                        .setValue(nameToOption
                                                .get(mCallOptionsStrings[which]));
                                mSettingAdapter.notifyDataSetChanged();
                                mContactsSettingAdapter.notifyDataSetChanged();
                            }
                        });

        mCallSettingsDialog = builder.create();
    }

    /**
     * Builds and caches the lookup-period dialog. A choice stores the period in the multi-process
     * store and removes already looked-up contacts for that period.
     */
    private void createPARSettingsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(
                getResources().getString(R.string.settings_dialog_par_options_title))
                .setItems(parOptions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences.Editor editor = mMultiProcessPreferences.edit();
                                // Positions follow parOptions: don't look up, day, week, month,
                                // always. Each period is in milliseconds, and a month is taken as
                                // 31 days.
                                switch (which) {
                                    case 0:
                                        editor.putLong("tvx-par-settings", 0);
                                        ContactManager.removePARContacts(getActivity(), 0L);
                                        break;
                                    case 1:
                                        editor.putLong("tvx-par-settings", DateFormatHelper.DAY_MILLISECONDS);
                                        ContactManager.removePARContacts(getActivity(), DateFormatHelper.DAY_MILLISECONDS);
                                        break;
                                    case 2:
                                        editor.putLong("tvx-par-settings", DateFormatHelper.WEEK_MILLISECONDS);
                                        ContactManager.removePARContacts(getActivity(), DateFormatHelper.WEEK_MILLISECONDS);
                                        break;
                                    case 3:
                                        editor.putLong("tvx-par-settings", DateFormatHelper.MONTH_MILLISECONDS);
                                        ContactManager.removePARContacts(getActivity(), DateFormatHelper.MONTH_MILLISECONDS);
                                        break;
                                    // The "always" option stores Long.MAX_VALUE and removes no
                                    // contacts.
                                    case 4:
                                        editor.putLong("tvx-par-settings", Long.MAX_VALUE);
                                        break;
                                }

                                editor.commit();
                                // The row stores the label, not the period, which matches what
                                // parOptionsToName gives at startup, so optionsToName finds the
                                // same short duration text either way.
                                mParMethodSetting
                                        .setValue(parOptions[which]);
                                mSettingAdapter.notifyDataSetChanged();
                                mContactsSettingAdapter.notifyDataSetChanged();
                            }
                        });

        mPARSettingsDialog = builder.create();
    }

    /**
     * Builds a checkbox dialog whose selection is stored as one string of entries, each written as
     * "*name* ". For example, choosing Sales then Support stores "*Sales* *Support* ".
     */
    private Dialog createMultipleChoiceDialog(String title, final String key, final String[] groups, String selectedValues) {
        // An entry starts checked when the stored text contains it wrapped in asterisks; with a
        // null selection every box starts unchecked.
        boolean[] checked = new boolean[groups.length];
        // Starts with the entries already stored, in the order of groups, so confirming without
        // changes writes back the same set.
        final ArrayList<String> mSelectedItems = new ArrayList<String>();
        if (selectedValues != null) {
            int i = 0;
            for (String group : groups) {
                if (selectedValues.contains("*" + group + "*")) {
                    checked[i] = true;
                    mSelectedItems.add(group);
                } else {
                    checked[i] = false;
                }
                ++i;
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMultiChoiceItems(groups, checked, new DialogInterface
                .OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean b) {

                // Checking adds the entry and unchecking removes it only if present, so the list
                // follows the checkbox state.
                if (b) {
                    mSelectedItems.add(groups[which]);
                } else if (mSelectedItems.contains(groups[which])) {
                    mSelectedItems.remove(groups[which]);
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String value = "";
                // Entries are written in the order they were selected, and each carries a trailing
                // space.
                for (String itm : mSelectedItems) {
                    value += "*" + itm + "* ";
                }
                dialog.dismiss();
                // The sync sources are saved on a background task, because it also rebuilds synced
                // contacts.
                if (key.equals("tvx-sync-contacts-types")) {
                    final String selection = value;
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progressDialog = null;

                        @Override
                        protected void onPreExecute() {
                            // The progress dialog cannot be cancelled, so the user waits until
                            // onPostExecute closes it.
                            progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(
                                    R.string.loading),
                                    getActivity().getString(R.string.update_sync_groups), true, false);
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            progressDialog.cancel();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            SharedPreferences.Editor editor = mMultiProcessPreferences.edit();
                            editor.putString(key, selection);
                            editor.commit();
                            // Existing synced numbers are deleted first, and sync is then started
                            // again only when a username is stored, so deselected sources
                            // disappear from the contact book.
                            ContactManager.deleteValtatixAccountNumbers(getActivity(), false);
                            String userName = Utils.getPreferenceString(getActivity(), "tvx-username", null);
                            if (userName != null) {
                                ContactHelper.activateSyncContacts(getActivity(), userName, true);
                            }
                            return null;
                        }
                    }.execute();
                } else {
                    // Any other key, such as the hidden groups, goes to the regular store, and the
                    // main content is reloaded when services are bound.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    LOG.debug("Storing key: " + value);
                    editor.putString(key, value);
                    editor.commit();
                    if (MainActivity.getServices() != null &&
                            MainActivity.getServices().hasBoundServices()) {
                        RequestSettings rs = new RequestSettings(InternalApiDataService.CacheType.MAIN_CONTENT, true, null, "", false);
                        MainActivity.getServices().getDataService().requestOnThreadPool(rs);
                    }
                }
                mSettingAdapter.notifyDataSetChanged();
                mContactsSettingAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel discards the checkbox changes; the refresh rebinds the rows that show the
            // stored value.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mSettingAdapter.notifyDataSetChanged();
                mContactsSettingAdapter.notifyDataSetChanged();
            }
        });

        Dialog dialog = builder.create();
        return dialog;

    }

    /**
     * Shows the contact rows from mContactsSettingAdapter in a dialog. Its item listener handles
     * only the lookup-period row, because the toggles, the sync row and the hidden-groups button
     * handle their own taps.
     */
    private void createAndShowColleaguesSettings(final Context context, final String header, SettingsAdapter adapter) {
        final View customView = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_settings_contacts_dialog, null);

        ListView listView = (ListView) customView.findViewById(android.R.id.list);

        listView.setAdapter(mContactsSettingAdapter);

        DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Setting setting = mContactsSettingAdapter.getItem(position);
                if (setting.getPreferenceId() == "tvx-par-settings") {
                    // The lookup-period dialog is built on first use and then reused.
                    if (mPARSettingsDialog == null) {
                        createPARSettingsDialog();
                        if (mPARSettingsDialog != null) {
                            mPARSettingsDialog.show();
                        }
                    } else {
                        mPARSettingsDialog.show();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(header);
        builder.setView(customView);
        builder.setCancelable(true);
        // The close button only dismisses; every choice inside the dialog is saved when it is
        // made.
        builder.setPositiveButton(R.string.settings_close, doneListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fills the label arrays and lookup maps first, because the dialogs built here and every
     * getView call read them. It then builds the adapters and list, reads the stored values into
     * Setting rows, and wires the logout button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This five-entry array, in mCallOptions order, is what the lookup maps are built from;
        // setupCallOptions may later replace it.
        mCallOptionsStrings = new String[5];
        mCallOptionsStrings[0] = getActivity().getString(R.string.call_ask);
        mCallOptionsStrings[1] = getActivity().getString(R.string.call_direct);
        mCallOptionsStrings[2] = getActivity().getString(
                R.string.call_dialback);
        mCallOptionsStrings[3] = getActivity().getString(
                R.string.call_softphone);
        mCallOptionsStrings[4] = getActivity().getString(R.string.call_mexa);

        parOptions = new String[5];
        parOptions[0] = getString(R.string.settings_dialog_par_options_dont_look_up);
        parOptions[1] = getString(R.string.settings_dialog_par_options_day);
        parOptions[2] = getString(R.string.settings_dialog_par_options_week);
        parOptions[3] = getString(R.string.settings_dialog_par_options_month);
        parOptions[4] = getString(R.string.settings_dialog_par_options_always);

        // Each period's millisecond value maps to its label; these are the only values the period
        // dialog can store.
        parOptionsToName.put(0L, parOptions[0]);
        parOptionsToName.put(DateFormatHelper.DAY_MILLISECONDS, parOptions[1]);
        parOptionsToName.put(DateFormatHelper.WEEK_MILLISECONDS, parOptions[2]);
        parOptionsToName.put(DateFormatHelper.MONTH_MILLISECONDS, parOptions[3]);
        parOptionsToName.put(Long.MAX_VALUE, parOptions[4]);

        optionsToName.put(mCallOptions[0], mCallOptionsStrings[0]);
        optionsToName.put(mCallOptions[1], mCallOptionsStrings[1]);
        optionsToName.put(mCallOptions[2], mCallOptionsStrings[2]);
        optionsToName.put(mCallOptions[3], mCallOptionsStrings[3]);
        optionsToName.put(mCallOptions[4], mCallOptionsStrings[4]);

        // Lookup-period labels map to the short duration texts shown under the row.
        optionsToName.put(parOptions[0], getString(R.string.never));
        optionsToName.put(parOptions[1], getString(R.string.one_day));
        optionsToName.put(parOptions[2], getString(R.string.one_week));
        optionsToName.put(parOptions[3], getString(R.string.one_month));
        optionsToName.put(parOptions[4], getString(R.string.forever));

        nameToOption.put(mCallOptionsStrings[0], mCallOptions[0]);
        nameToOption.put(mCallOptionsStrings[1], mCallOptions[1]);
        nameToOption.put(mCallOptionsStrings[2], mCallOptions[2]);
        nameToOption.put(mCallOptionsStrings[3], mCallOptions[3]);
        nameToOption.put(mCallOptionsStrings[4], mCallOptions[4]);

        // The application context is used so the preference stores are not tied to this activity.
        mPreferences = Utils.getSharedPreferences(getActivity()
                .getApplicationContext());
        mMultiProcessPreferences = Utils.getMultiProcessSharedPreferences(getActivity().getApplicationContext());

        mSortOrderStrings = new String[3];

        mSortOrderStrings[0] = getString(R.string.sort_firstname);
        mSortOrderStrings[1] = getString(R.string.sort_lastname);
        mSortOrderStrings[2] = getString(R.string.sort_extension);

        // Each sort key maps to its label, so the sort row can show its stored key as text.
        for (int i = 0; i < mSortOrderStrings.length; i++) {
            optionsToName.put(mSortOrder[i], mSortOrderStrings[i]);
        }

        // The sort dialog stores mSortOrder[which], updates the row, and reloads the main content,
        // because the content depends on the sort order.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(
                getResources()
                        .getString(
                                R.string.dialog_sort_options_title))
                .setItems(mSortOrderStrings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences.Editor editor = mPreferences.edit();
                                editor.putString("tvx-sort-order",
                                        mSortOrder[which]);
                                editor.commit();
                                mSortOrderSetting.setValue(mSortOrder[which]);
                                mSettingAdapter.notifyDataSetChanged();
                                mContactsSettingAdapter.notifyDataSetChanged();
                                RequestSettings rs = new RequestSettings(InternalApiDataService.CacheType.MAIN_CONTENT, true, null, "", false);
                                MainActivity.getServices().getDataService().requestOnThreadPool(rs);
                            }
                        });

        mSortOrderDialog = builder.create();

        // Both adapters exist before any dialog or listener that refreshes them can run.
        mSettingAdapter = new SettingsAdapter(getActivity());
        mContactsSettingAdapter = new SettingsAdapter(getActivity());

        View v = inflater.inflate(R.layout.fragment_settings, container,
                false);

        ListView settings_list = (ListView) v
                .findViewById(android.R.id.list);
        settings_list.setScrollbarFadingEnabled(false);

        settings_list.setAdapter(mSettingAdapter);

        // Dispatches a tapped main-list row by preferenceId; rows whose id matches no branch do
        // nothing.
        settings_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Setting setting = mSettingAdapter.getItem(position);
                if (setting.getPreferenceId() == "tvx-call-settings") {
                    // Same lazy build as for the in-row value tap: services must be bound and an
                    // extension logged in, otherwise nothing is shown.
                    if (mCallSettingsDialog == null) {
                        if (MainActivity.getServices() != null
                                && MainActivity.getServices()
                                .hasBoundServices()) {
                            ExtensionDTO userExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                            if (userExtension != null) {
                                setupCallOptionsFromExtensionDTO(
                                        userExtension);
                                createCallOptionsDialog();
                            }

                            if (mCallSettingsDialog != null) {
                                mCallSettingsDialog.show();
                            }
                        }
                    } else {
                        mCallSettingsDialog.show();
                    }
                } else if (setting.getPreferenceId() == "tvx-sort-order") {
                    mSortOrderDialog.show();
                } else if (setting.getPreferenceId() == COLLEAGUES_AND_CONTACTS_BUTTON) {
                    createAndShowColleaguesSettings(SettingsFragment.this.getActivity(), getString(
                            R.string.settings_colleagues_and_contacts), mContactsSettingAdapter);
                } else if (setting.getPreferenceId() == MOBILE_DATA_BUTTON) {
                    if (MainActivity.getServices() != null
                            && MainActivity.getServices()
                            .hasBoundServices()) {
                        ExtensionDTO userExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        if (userExtension != null) {
                            if (userExtension.getMobileSubscription() != null) {
                                ((MainActivity) getActivity()).showInfo(userExtension, 4);
                            }
                        }
                    }
                } else if (setting.getPreferenceId() == ABOUT_BUTTON) {
                    // About opens its own activity with no extras.
                    Intent profileSelectionIntent = new Intent(getActivity(), AboutActivity.class);
                    SettingsFragment.this.startActivity(profileSelectionIntent);
                } else if (setting.getPreferenceId() == PROFILES_SETTINGS_BUTTON) {
                    // Each profile entry passes the cached logged-in extension as the EXTENSION
                    // extra when services are bound.
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        Intent profileSelectionIntent = new Intent(getActivity(), ProfileSelectionActivity.class);
                        profileSelectionIntent.putExtra("EXTENSION", MainActivity.getServices().getDataService().getCache().getLoggedInExtension());
                        SettingsFragment.this.startActivity(profileSelectionIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_CALL_FORWARDING_BUTTON) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        // Profile edit screens are told which group to edit through the GroupType
                        // name in SETTING_TYPE.
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.CALL_FORWARD.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_CALL_INCOMING_CALL_BUTTON) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.PARALLELCALLS.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_REFER_ANNOUNCE_BUTTON) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.REFER_ANNOUNCE.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_CALLER_ID_BUTTON) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.CALLER_ID.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_RECORD_CALLS_BUTTON) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.RECORD_CALLS.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                } else if (setting.getPreferenceId() == PROFILES_EDIT_NOTIFICATIONS) {
                    if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                        ExtensionDTO mLoggedInExtension = MainActivity.getServices().getDataService().getCache().getLoggedInExtension();
                        Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                        profileEditIntent.putExtra("EXTENSION", mLoggedInExtension);
                        profileEditIntent.putExtra("SETTING_TYPE", ProfileHelper.GroupType.NOTIFICATIONS.name());
                        SettingsFragment.this.startActivity(profileEditIntent);
                    }
                }
            }
        });

        String callMethod;

        // When nothing is stored, the call method defaults to "ask".
        callMethod = mPreferences.getString("tvx-call-settings", "ask");
        if (callMethod == null) {
            callMethod = "ask";
        }

        // When nothing is stored, the default lookup period is one day.
        long parOption = mMultiProcessPreferences.getLong("tvx-par-settings", DateFormatHelper.DAY_MILLISECONDS);

        // Positioning sharing is off unless stored.
        boolean sharePosition = mPreferences.getBoolean(
                "tvx-positioning", false);

        String sortOrder = mPreferences
                .getString("tvx-sort-order", "firstname");
        if (sortOrder == null) {
            sortOrder = "firstname";
        }

        // Colleague grouping defaults to on; the hidden-groups button reads the same default.
        boolean groupContacts = mPreferences.getBoolean("tvx-group-colleagues", true);

        boolean showExternalContacts = mPreferences.getBoolean("tvx-show-external-contacts", true);

        String groupsToHide = mPreferences.getString("tvx-hidden-groups", "");


        // The row keeps the stored key, and getView turns it into a label through optionsToName.
        mCallMethodSetting = new Setting(getResources().getString(
                R.string.settings_outgoing_calls_action),
                callMethod);
        mCallMethodSetting.setPreferenceId("tvx-call-settings");
        mCallMethodSetting.setType(Setting.REGULAR_TYPE);

        // The row keeps the period's label; a stored period not in parOptionsToName gives a null
        // value, and the row then shows no value text.
        mParMethodSetting = new Setting(getResources().getString(
                R.string.settings_dialog_par_options_title),
                parOptionsToName.get(parOption));
        mParMethodSetting.setPreferenceId("tvx-par-settings");
        mParMethodSetting.setType(Setting.REGULAR_TYPE);

        mSharePositionSetting = new Setting(getResources().getString(
                R.string.settings_positioning_summary),
                sharePosition);
        mSharePositionSetting.setType(Setting.TOGGLE_TYPE);
        mSharePositionSetting.setPreferenceId("tvx-positioning");

        mSortOrderSetting = new Setting(getResources().getString(
                R.string.settings_sort_order), sortOrder);
        mSortOrderSetting.setPreferenceId("tvx-sort-order");
        mSortOrderSetting.setType(Setting.REGULAR_TYPE);

        mGroupContactsSetting = new Setting(getResources().getString(
                R.string.settings_group_colleagues_summary), groupContacts);
        mGroupContactsSetting.setPreferenceId("tvx-group-colleagues");
        mGroupContactsSetting.setType(Setting.TOGGLE_TYPE);

        mShowExternalContactsSetting = new Setting(getResources().getString(
                R.string.settings_show_external_contacts), showExternalContacts);
        mShowExternalContactsSetting.setPreferenceId("tvx-show-external-contacts");
        mShowExternalContactsSetting.setType(Setting.TOGGLE_TYPE);

        mGroupsToShowSetting = new Setting(getResources().getString(
                R.string.settings_select_groups_to_hide), (groupsToHide));
        mGroupsToShowSetting.setPreferenceId("tvx-hidden-groups");
        mGroupsToShowSetting.setType(Setting.MULTIPLE_SELECT);

        // The value is a placeholder string; getView's mobile data branch never shows it.
        mMobileDataSetting = new Setting(
                getString(R.string.mobile_data), "mobile data");
        mMobileDataSetting.setPreferenceId(MOBILE_DATA_BUTTON);
        mMobileDataSetting.setType(Setting.REGULAR_TYPE);

        mProfileSettings = new Setting(
                getString(R.string.profiles), getResources().getString(R.string.profiles));
        mProfileSettings.setPreferenceId(PROFILES_SETTINGS_BUTTON);
        mProfileSettings.setType(Setting.REGULAR_TYPE);

        mCallForwardingSettings = new Setting(getResources().getString(R.string.profile_setting_callforwarding), "callforwarding");
        mCallForwardingSettings.setPreferenceId(PROFILES_CALL_FORWARDING_BUTTON);
        mCallForwardingSettings.setType(Setting.REGULAR_TYPE);

        mIncomingCallsSettings = new Setting(getResources().getString(R.string.profile_setting_incoming_calls), "incomingcalls");
        mIncomingCallsSettings.setPreferenceId(PROFILES_CALL_INCOMING_CALL_BUTTON);
        mIncomingCallsSettings.setType(Setting.REGULAR_TYPE);

        mReferAnnounceSettings = new Setting(getResources().getString(R.string.profile_setting_refer_announce), "referannounce");
        mReferAnnounceSettings.setPreferenceId(PROFILES_REFER_ANNOUNCE_BUTTON);
        mReferAnnounceSettings.setType(Setting.REGULAR_TYPE);

        mCallerIDSettings = new Setting(getResources().getString(R.string.profile_setting_callerid), "callerid");
        mCallerIDSettings.setPreferenceId(PROFILES_CALLER_ID_BUTTON);
        mCallerIDSettings.setType(Setting.REGULAR_TYPE);

        mRecordCallsSettings = new Setting(getResources().getString(R.string.profile_setting_record_calls), "recordcalls");
        mRecordCallsSettings.setPreferenceId(PROFILES_RECORD_CALLS_BUTTON);
        mRecordCallsSettings.setType(Setting.REGULAR_TYPE);

        mNotificationsSettings = new Setting(getResources().getString(R.string.notifications), "mob_push_notifications");
        mNotificationsSettings.setPreferenceId(PROFILES_EDIT_NOTIFICATIONS);
        mNotificationsSettings.setType(Setting.REGULAR_TYPE);

        // Defaults to the "none" label, but getView re-reads this key with an empty default on
        // each bind, so the shown summary is based on that.
        String accountSyncPreference = mMultiProcessPreferences.getString("tvx-sync-contacts-types", getString(R.string.none));

        mSyncExternalContactsSetting = new Setting(getResources().getString(
                R.string.settings_sync_to_contact_book), accountSyncPreference);
        mSyncExternalContactsSetting.setPreferenceId("tvx-sync-contacts-types");
        mSyncExternalContactsSetting.setType(Setting.REGULAR_TYPE);

        boolean notificationAlert = mMultiProcessPreferences.getBoolean("tvx-notification-alert", true);

        // Notification alert defaults to on and, as a multi-process row, its toggle writes to the
        // multi-process store.
        mNotificationVibrateSoundSetting = new Setting(getResources().getString(R.string.settings_notification_alert), notificationAlert);
        mNotificationVibrateSoundSetting.setPreferenceId("tvx-notification-alert");
        mNotificationVibrateSoundSetting.setMultiProcessMode(true);
        mNotificationVibrateSoundSetting.setType(Setting.TOGGLE_TYPE);

        // Main list order: call method, positioning, sort order, notification alert, colleagues
        // and contacts, mobile data, caller ID, about.
        mSettingAdapter.addSetting(mCallMethodSetting);
        mSettingAdapter.addSetting(mSharePositionSetting);
        mSettingAdapter.addSetting(mSortOrderSetting);
        mSettingAdapter.addSetting(mNotificationVibrateSoundSetting);

        Setting showContactsSetting = new Setting(getString(R.string.settings_colleagues_and_contacts), "");
        showContactsSetting.setPreferenceId(COLLEAGUES_AND_CONTACTS_BUTTON);
        showContactsSetting.setType(Setting.REGULAR_TYPE);

        mSettingAdapter.addSetting(showContactsSetting);

        // Dialog list order: grouping, contact sync, hidden groups, external contacts, lookup
        // period.
        mContactsSettingAdapter.addSetting(mGroupContactsSetting);
        mContactsSettingAdapter.addSetting(mSyncExternalContactsSetting);
        mContactsSettingAdapter.addSetting(mGroupsToShowSetting);
        mContactsSettingAdapter.addSetting(mShowExternalContactsSetting);
        mContactsSettingAdapter.addSetting(mParMethodSetting);

        mSettingAdapter.addSetting(mMobileDataSetting);
        mSettingAdapter.addSetting(mCallerIDSettings);

        mAboutSetting = new Setting(getString(R.string.about), "about");
        mAboutSetting.setPreferenceId(ABOUT_BUTTON);
        mAboutSetting.setType(Setting.REGULAR_TYPE);

        mSettingAdapter.addSetting(mAboutSetting);

        // Refreshes the list, which already has its adapter, so it draws the rows added above.
        mSettingAdapter.notifyDataSetChanged();

        Button logout = (Button) v
                .findViewById(R.id.settingslayout_logoutbutton);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out needs the ValtatixActivity API, so the button does nothing in any
                // other host activity.
                if (getActivity() instanceof ValtatixActivity) {
                    // The confirmation cannot be dismissed by tapping outside it; yes calls
                    // logout(false) and no just closes it.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(
                                    R.string.log_out_confirmation)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            ((ValtatixActivity) getActivity())
                                                    .logout(false);
                                        }
                                    })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
        });

        return v;
    }

    /**
     * Passes the changed preference key to the host activity.
     */
    private void dispatchSettingsChanged(String preferenceID) {
        // Only host activities implementing ValtatixListener are told about changes. A detached
        // fragment notifies no one.
        if (getActivity() != null && getActivity() instanceof ValtatixListener) {
            ((ValtatixListener) getActivity()).settingChanged(preferenceID);
        }
    }

    /**
     * Adds nothing to the base class's teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
