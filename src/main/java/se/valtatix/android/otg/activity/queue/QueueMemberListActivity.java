/*
 * Shows the members of one queue in an expandable list split into a logged-in group and a
 * logged-out group. When the queue is editable, it lets the user add members, remove selected
 * members and change a member's logged-in status. Queue updates arrive through the data receiver,
 * which refreshes mQueueDTO from the cache and passes it to setQueueInfo. setQueueInfo sets button
 * visibility and calls updateQueueMembers, which creates the adapter once, recomputes the
 * extensions that can still be added and refills both groups. Removal runs through a contextual
 * action mode whose selection lives in mUsersToBeRemove, and adding goes through
 * SelectUserActivity started for a result.
 */
package se.valtatix.android.otg.activity.queue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.InfoActivity;
import se.valtatix.android.otg.activity.SelectUserActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ListableGroup;
import se.valtatix.android.otg.data.QueueMemberExpandableListAdapter;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Acts as its own adapter listener, so logged-in changes made in a member row come back through
 * changeLoggedInStatus.
 */
public class QueueMemberListActivity extends QueueActivity implements QueueMemberExpandableListAdapter.QueueMemberListener {

    private static final Logger LOG = LoggerFactory.getLogger(QueueMemberListActivity.class);
    /**
     * Request code for SelectUserActivity, matched again in onActivityResult to route the picked
     * users to addUsers.
     */
    public static final int INTENT_REQUEST_ADD_USER = 100;

    /**
     * Holds null until the first updateQueueMembers call creates the adapter, which is why most
     * readers check get() for null before using it.
     */
    private AtomicReference<QueueMemberExpandableListAdapter> mAdapter = new AtomicReference<>();

    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;
    /**
     * Set only by startQueueMemberEdit and cleared by resetQueueMemberSelectionStatus; together
     * with a non-null mActionMode it gates every selection toggle.
     */
    private boolean mEditMode = false;

    private ExpandableListView mQueueMemberListView;

    /**
     * Extension keys from the directory that are not yet queue members, rebuilt on each
     * updateQueueMembers call; stays null if that has not run with a data service, and is then
     * passed to the picker as null.
     */
    private LinkedList<ExtensionEntityKey> mSelectableExtensions = null;
    /**
     * Keyed by extension key so a second toggle of the same member finds and drops it; the
     * listables are kept so their selected flag can be cleared on reset.
     */
    private Map<ExtensionEntityKey, Listable.QueueMemberListable> mUsersToBeRemove = new HashMap<>();

    View mSettingsPressArea;
    private View queueMembersAddClickArea;

    /**
     * Both groups are created once and reused on every refresh, so the adapter keeps receiving the
     * same group objects.
     */
    private ListableGroup mLoggedInGroup;
    private ListableGroup mLoggedOutGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_queue_member_list);

        mLoggedInGroup = new ListableGroup(getString(R.string.queue_member_logged_in_title), ListableGroup.ListableGroupType.UNKNOWN);
        mLoggedOutGroup = new ListableGroup(getString(R.string.queue_member_logged_out_title), ListableGroup.ListableGroupType.UNKNOWN);

        /*
         *  Find the queue member text list
         */
        mQueueMemberListView = (ExpandableListView) findViewById(R.id.activity_queue_members_list);

        final TextView emptyElement = (TextView) findViewById(R.id.activity_queue_members_list_empty);
        // The list shows this view whenever the adapter has no items.
        mQueueMemberListView.setEmptyView(emptyElement);
        emptyElement.setText(getString(R.string.queue_member_list_empty));

        // Click area to add users to the queue
        queueMembersAddClickArea = findViewById(R.id.activity_queue_members_add);
        queueMembersAddClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing an open action mode first runs onDestroyActionMode, which clears the
                // selection and restores this area before the picker opens.
                if (mActionMode != null) {
                    mActionMode.finish();
                }

                Intent intent = new Intent(QueueMemberListActivity.this, SelectUserActivity.class);
                // Sent under the "DATA" key; the picker returns its result under the same key, as
                // read in onActivityResult.
                intent.putExtra("DATA", mSelectableExtensions);
                startActivityForResult(intent, INTENT_REQUEST_ADD_USER);
            }
        });

        // Handling when the settings icon is clicked!
        mActionModeCallback = new ActionMode.Callback() {
            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.removal_menu, menu);
                // Free space to be able to see interactive buttons.

                queueMembersAddClickArea.setVisibility(View.INVISIBLE);
                queueMembersAddClickArea.setEnabled(false);

                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false; // Return false if nothing is done
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_remove:
                        // When "Remove" is clicked and there are selected users, this will
                        // remove the users from the queue.
                        removeSelectedMembers(mUsersToBeRemove.keySet());
                        // Resetting before finish clears the selection; the onDestroyActionMode
                        // reset that follows then finds an empty map and only resets edit mode and
                        // the adapter.
                        resetQueueMemberSelectionStatus();
                        mode.finish(); // Action picked, so close the CAB
                        return true;

                    default:
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                resetQueueMemberSelectionStatus();
                mActionMode = null;

                queueMembersAddClickArea.setVisibility(View.VISIBLE);
                queueMembersAddClickArea.setEnabled(true);
            }
        };
    }

    /**
     * Walks mQueueDTO's own member list, so the DTOs sent are those of the current queue. For
     * example, selected keys {A, C} with members A, B, C give [A, C]. Unlike updateQueueMembers,
     * this expects a non-null member list.
     */
    private void removeSelectedMembers(Set<ExtensionEntityKey> users) {
        List<QueueMemberDTO> queueMembersToBeRemoved = new LinkedList<>();

        for (QueueMemberDTO queueMemberDTO : mQueueDTO.getQueueMembers()) {
            if (users.contains(queueMemberDTO.getExtensionKey())) {
                queueMembersToBeRemoved.add(queueMemberDTO);
            }
        }

        alterQueueMembers(mQueueDTO, queueMembersToBeRemoved, AlterQueueMemberType.REMOVE);
    }

    private void resetQueueMemberSelectionStatus() {
        // Edit mode and the adapter are reset even when the selection is empty, so the list
        // leaves its edit appearance if the action mode closes with no member picked.
        if (mUsersToBeRemove.size() > 0) {
            for (Listable.QueueMemberListable member : mUsersToBeRemove.values()) {
                member.setSelected(false);
            }
            mUsersToBeRemove.clear();
        }
        mEditMode = false;


        if (mAdapter.get() != null) {
            mAdapter.get().notifyDataSetChanged();
            mAdapter.get().setEditable(false);
        }
    }

    /**
     * Does nothing while an action mode is already open, so repeated edit clicks or long presses
     * keep the current selection. The subtitle shows the selected label followed by the count,
     * which is 0 on a fresh start.
     */
    private void startQueueMemberEdit() {
        if (mActionMode == null) {
            mAdapter.get().setEditable(true);
            mActionMode = startActionMode(mActionModeCallback);
            mActionMode.setTitle(getString(R.string.queue_members));
            mActionMode.setSubtitle(getString(R.string.selected) + ": " + mUsersToBeRemove.size());
            mEditMode = true;
        }
    }

    /**
     * Toggles one member in the delete list and is ignored outside edit mode. For example, member
     * A not in the map is added and marked selected, and the subtitle count becomes 1; toggling A
     * again removes it and the count goes back to 0.
     */
    private void addOrRemoveQueueMemberInDeleteList(Listable.QueueMemberListable queueMemberListable) {
        if (mActionMode != null && mEditMode) {
            if (mUsersToBeRemove.containsKey(queueMemberListable.getQueueMember().getExtensionKey())) {
                mUsersToBeRemove.remove(queueMemberListable.getQueueMember().getExtensionKey());
                queueMemberListable.setSelected(false);
            } else {
                mUsersToBeRemove.put(queueMemberListable.getQueueMember().getExtensionKey(), queueMemberListable);
                queueMemberListable.setSelected(true);
            }
            mActionMode.setTitle(getString(R.string.queue_members));
            mActionMode.setSubtitle(getString(R.string.selected) + ": " + mUsersToBeRemove.size());

            // Logs the current selection size on every toggle, not only when the removal is
            // confirmed.
            StatisticsHelper.logQueueMemberRemoved(mUsersToBeRemove.size());

            // Redraws the rows so the changed selected flag becomes visible.
            mAdapter.get().notifyDataSetChanged();
        }
    }

    @Override
    protected InternalApiDataReceiver initializeDataReceiver() {
        // Supplies queue and extension callbacks that feed updated cache data into this screen.
        return new InternalApiDataReceiver() {
            @Override
            protected void updateFailed(boolean failed) {
                updateOfflineStatus(failed);
            }

            @Override
            protected void updateQueue(String requestTag) {
                // If the cache has no queue for the key, the previous DTO is kept. setQueueInfo is
                // still called even when mQueueDTO is null, and it ignores a null queue.
                if (mQueueDTO != null && getDataService() != null) {
                    QueueDTO queue = getDataService().getCache().getQueueFromKey(mQueueDTO.getKey());
                    if (queue != null) {
                        mQueueDTO = queue;
                    }

                    updateOfflineStatus(false);
                }
                setQueueInfo(mQueueDTO);
            }

            @Override
            protected void updateExtensions(String requestTag, List<ExtensionDTO> extensions) {
                // Only redraws the rows; the member list itself is rebuilt only through
                // setQueueInfo.
                super.updateExtensions(requestTag, extensions);

                QueueMemberExpandableListAdapter mQueueAdapter = mAdapter.get();
                if (mQueueAdapter != null) {
                    mQueueAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected void initActionBar(QueueDTO queueDTO, boolean online) {
        // Turns off the default home, up and title display so that only the custom view is shown.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        View customActionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

        // Back button
        View backPressArea = customActionBarView.findViewById(R.id.back_press_area);
        ImageView backImage = (ImageView) customActionBarView.findViewById(R.id.actionbar_back_image);
        backImage.setVisibility(View.VISIBLE);
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        backImage.setOnClickListener(backListener);
        // The back image and its larger surrounding area share one listener, so a tap on either
        // goes back.
        backPressArea.setOnClickListener(backListener);

        // Edit button, starts selecting queue members for removal
        mSettingsPressArea = customActionBarView.findViewById(R.id.edit_press_area);
        // The edit button opens the same selection mode as a long press on a member.
        mSettingsPressArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQueueMemberEdit();
            }
        });

        // Set title and hide the operator note
        TextView titleView = (TextView) customActionBarView.findViewById(R.id.actionbar_lvl2_text);
        titleView.setText(R.string.queue_handle_members);
        // This screen's bar layout hides the operator note.
        customActionBarView.findViewById(R.id.actionbar_operator_note).setVisibility(View.GONE);

        mActionBar.setCustomView(customActionBarView);
        mActionBar.setDisplayShowCustomEnabled(true);

        // The custom view's parent is the support Toolbar; zeroing its content insets lets the
        // custom view reach both edges.
        Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // Negated because updateOfflineStatus takes an offline flag, while this method receives an
        // online flag.
        updateOfflineStatus(!online);
    }

    @Override
    public void fetchAndUpdateCurrentContext() {
        if (getDataService() != null) {
            // Requests the extensions cache with the LIVE request parameter, tagged with
            // InfoActivity's canonical class name; nothing is requested while the data service is
            // null.
            RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSIONS, new RequestConfig(RequestConfig.RequestParam.LIVE), InfoActivity.class.getCanonicalName());
            getDataService().request(requestSettings);
        }
    }

    @Override
    protected void setQueueInfo(QueueDTO queueDTO) {
        // A null queue is ignored entirely, leaving the buttons and list as they were.
        if (queueDTO != null) {
            // getEditable is a Boolean that may be null, and null counts as not editable, which
            // hides both the add area and the edit button.
            if (queueDTO.getEditable() != null && queueDTO.getEditable()) {
                queueMembersAddClickArea.setVisibility(View.VISIBLE);
                queueMembersAddClickArea.setEnabled(true);

                // Reads the queueDTO argument, since updateQueueMembers only assigns mQueueDTO
                // further down; a null member list counts as empty.
                if (queueDTO.getQueueMembers() == null || queueDTO.getQueueMembers().isEmpty()) {
                    mSettingsPressArea.setVisibility(View.INVISIBLE);
                    mSettingsPressArea.setEnabled(false);
                } else {
                    mSettingsPressArea.setVisibility(View.VISIBLE);
                    mSettingsPressArea.setEnabled(true);
                }

            } else {
                queueMembersAddClickArea.setVisibility(View.INVISIBLE);
                queueMembersAddClickArea.setEnabled(false);
                mSettingsPressArea.setVisibility(View.INVISIBLE);
                mSettingsPressArea.setEnabled(false);
            }

            updateQueueMembers(queueDTO);

            QueueMemberExpandableListAdapter queueMemberExpandableListAdapter = mAdapter.get();
            if (queueMemberExpandableListAdapter != null) {
                // Invalidates after updateQueueMembers has already sent its own change
                // notifications.
                queueMemberExpandableListAdapter.notifyDataSetInvalidated();
            }
        }
    }

    private void updateQueueMembers(QueueDTO queueDTO) {
        mQueueDTO = queueDTO;
        QueueMemberExpandableListAdapter queueMemberExpandableListAdapter;

        // The listeners are attached only when the adapter is first created, based on the editable
        // flag at that moment. A queue that becomes editable later gets no long-press or
        // child-click handling.
        if (mAdapter.get() == null) {
            queueMemberExpandableListAdapter = new QueueMemberExpandableListAdapter(this);
            mAdapter.set(queueMemberExpandableListAdapter);

            // Listen for clicks on members to be able to change their logged in status
            queueMemberExpandableListAdapter.addItemClickedListener(this);

            mQueueMemberListView.setAdapter(queueMemberExpandableListAdapter);

            if (queueDTO.getEditable() != null && queueDTO.getEditable()) {
                mQueueMemberListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        boolean ret = false;

                        // Decodes the packed position in l. Only child rows start selection; group
                        // rows return false, so their long press is not consumed.
                        final int groupposition = ExpandableListView.getPackedPositionType(l);
                        if (groupposition == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                            final int groupPosition = ExpandableListView.getPackedPositionGroup(l);
                            final int childPosition = ExpandableListView.getPackedPositionChild(l);
                            ret = true;
                            // Queue members that can be deleted!
                            startQueueMemberEdit();

                            // Add or remove the long-pressed member in the delete list
                            addOrRemoveQueueMemberInDeleteList((Listable.QueueMemberListable) mAdapter.get().getChild(groupPosition, childPosition));
                        }
                        return ret;
                    }
                });
            }

            if (queueDTO.getEditable() != null && queueDTO.getEditable()) {
                mQueueMemberListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                        // If the edit mode is enabled and the settings actionmode is enabled, we add the object to the delete list
                        if (mActionMode != null && mEditMode) {
                            // Add or remove the clicked member in the delete list
                            addOrRemoveQueueMemberInDeleteList((Listable.QueueMemberListable) mAdapter.get().getChild(groupPosition, childPosition));
                        }

                        // Always consumes the child click, even outside edit mode, where nothing
                        // happens.
                        return true;
                    }
                });
            }

        } else {
            queueMemberExpandableListAdapter = mAdapter.get();
        }

        if (getDataService() != null) {
            // First, determine all users who are able to be added
            List<ExtensionDTO> extensions = getDataService().getCache().getDirectory().getExtensions();

            // Create a set of all extensions that are already part of the queue
            HashSet<ExtensionEntityKey> queueMemberQueues = new HashSet<>();
            // Members without an extension key are skipped, so they never block an extension from
            // being selectable.
            if (mQueueDTO.getQueueMembers() != null) {
                for (QueueMemberDTO queueMemberDTO : mQueueDTO.getQueueMembers()) {
                    if (queueMemberDTO.getExtensionKey() != null) {
                        queueMemberQueues.add(queueMemberDTO.getExtensionKey());
                    }
                }
            }

            // Store a list of all users that can be selected
            mSelectableExtensions = new LinkedList<>();
            if (extensions != null) {
                for (ExtensionDTO extension : extensions) {
                    if (!queueMemberQueues.contains(extension.getKey())) {
                        mSelectableExtensions.add(extension.getKey());
                    }
                }
            }
        } else {
            LOG.error("Could not fetch extensions since getDataService returned NULL");
        }

        // Remove content from previous settings
        queueMemberExpandableListAdapter.clear();
        queueMemberExpandableListAdapter.notifyDataSetChanged();

        // Update all queue members
        List<Listable.QueueMemberListable> mQueueMemberListItems = new LinkedList<>();
        if (mQueueDTO.getQueueMembers() != null) {
            List<Listable.QueueMemberListable> loggedInUsers = new LinkedList<>();
            List<Listable.QueueMemberListable> loggedOutUsers = new LinkedList<>();

            ExtensionDTO extension;

            for (QueueMemberDTO queueMemberDTO : mQueueDTO.getQueueMembers()) {
                extension = null;
                // The member is still listed when its key is missing or the data service is null,
                // but with a null extension.
                if (queueMemberDTO.getExtensionKey() != null && getDataService() != null) {
                    extension = getDataService().getCache().getExtensionFromKey(queueMemberDTO.getExtensionKey());
                }
                Listable.QueueMemberListable queueMemberListItem = new Listable.QueueMemberListable(queueMemberDTO);
                queueMemberListItem.setQueueMemberExtension(extension);

                mQueueMemberListItems.add(queueMemberListItem);

                // A null logged-in value is shown in the logged-out group.
                if (queueMemberDTO.getLoggedIn() != null) {
                    if (queueMemberDTO.getLoggedIn()) {
                        loggedInUsers.add(queueMemberListItem);
                    } else {
                        loggedOutUsers.add(queueMemberListItem);
                    }
                } else {
                    loggedOutUsers.add(queueMemberListItem);
                }
            }

            // Within each group, members keep the order of the queue's member list.
            for (Listable.QueueMemberListable qml : loggedInUsers) {
                queueMemberExpandableListAdapter.addListable(mLoggedInGroup, qml);
            }

            for (Listable.QueueMemberListable qml : loggedOutUsers) {
                queueMemberExpandableListAdapter.addListable(mLoggedOutGroup, qml);
            }
        }

        queueMemberExpandableListAdapter.notifyDataSetChanged();
        // Expands every group after each rebuild, so both groups always open fully expanded.
        expandAllGroups(mQueueMemberListView);
    }

    /**
     * Expands groups 0 to getGroupCount() - 1 and does nothing when the view or the adapter is
     * null.
     */
    private void expandAllGroups(ExpandableListView expandableListView) {
        QueueMemberExpandableListAdapter queueMemberExpandableListAdapter = mAdapter.get();
        if (expandableListView != null && queueMemberExpandableListAdapter != null) {
            for (int i = 0; i < queueMemberExpandableListAdapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        }
    }

    /**
     * Changes the logged in status of a queue member and updates the queue.
     *
     * @param queueMemberListItem the queue member to log in or out
     * @param loggedIn            the new logged in status
     */
    @Override
    public synchronized void changeLoggedInStatus(Listable.QueueMemberListable queueMemberListItem, boolean loggedIn) {
        // Sets the new status on the member DTO first, then redraws from mQueueDTO, and only then
        // sends the change, so the list shows the new grouping before the request completes.
        QueueMemberDTO queueMemberToBeUpdated = queueMemberListItem.getQueueMember();
        queueMemberToBeUpdated.setLoggedIn(loggedIn);
        StatisticsHelper.logQueueMemberLoggedIn(loggedIn);

        // Update the queue members in question in queue
        setQueueInfo(mQueueDTO);
        alterQueueMemberLoggedInStatus(mQueueDTO, queueMemberListItem.getQueueMember());
    }

    /**
     * Each picked extension becomes a new member holding only its key, with logged-in false, so
     * new members land in the logged-out group. A null list is ignored, but an empty list is still
     * logged and sent.
     */
    public void addUsers(List<ExtensionDTO> users) {
        if (users != null) {
            List<QueueMemberDTO> newQueueMembers = new LinkedList<>();
            StatisticsHelper.logQueueMemberAdded(users.size());

            for (ExtensionDTO extensionDTO : users) {
                QueueMemberDTO queueMemberDTO = new QueueMemberDTO();
                queueMemberDTO.setExtensionKey(extensionDTO.getKey());
                queueMemberDTO.setLoggedIn(false);
                newQueueMembers.add(queueMemberDTO);
            }

            alterQueueMembers(mQueueDTO, newQueueMembers, AlterQueueMemberType.ADD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_REQUEST_ADD_USER:
                if (resultCode == RESULT_OK) {
                    // Reads the list returned under the "DATA" key; only a non-empty list reaches
                    // addUsers, and other request codes are left to the superclass call above.
                    List<ExtensionDTO> users = (List<ExtensionDTO>) data.getSerializableExtra("DATA");
                    if (users != null && users.size() > 0) {
                        addUsers(users);
                    }
                }
                break;
        }
    }
}
