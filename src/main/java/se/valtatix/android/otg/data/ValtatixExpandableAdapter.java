/*
 * Backs an expandable list of grouped items with two copies of the data: master lists that
 * addListable fills and sort reorders, and displayed lists that the Filter replaces with matching
 * subsets or phone-book fallbacks. Group lookups count only visible groups when no filter text is
 * set, but index every displayed group while a filter is active, so getGroupCount, getGroup and
 * getChild must agree on that mode. Child rows are rebound on each call, and in editable mode
 * selectable rows flip their left icon between avatar and check mark using two shared animations.
 * Info-icon clicks and finished filtering are broadcast to registered ValtatixListener objects.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;

/**
 * Implements Filterable so a search field can drive getFilter; the filter reads the master maps
 * and replaces the displayed ones.
 */
public class ValtatixExpandableAdapter extends BaseExpandableListAdapter implements Filterable {

    private static final Logger LOG = LoggerFactory.getLogger(ValtatixExpandableAdapter.class);
    /**
     * When true, selectable rows show their selection state instead of their normal binding.
     */
    private boolean mEditable = false;
    /**
     * Lowercased text of the last filter constraint; an empty value means the list is unfiltered,
     * which switches getGroup and getGroupCount to visible-only counting.
     */
    private String mCurrentFiltration = "";
    private View.OnClickListener mOnClickListener = null;
    /**
     * Guarded by synchronizing on the list itself in every add and dispatch method below.
     */
    LinkedList<ValtatixListener> listeners = new LinkedList<>();
    protected Activity mActivity;
    /**
     * Displayed children per group; after filtering it holds only matching items, and only for
     * groups with at least one match.
     */
    private final Map<ListableGroup, List<Listable<?>>> mItems;
    /**
     * Master children per group, the source every filter pass reads from; addListable appends here
     * and sort reorders these lists in place.
     */
    private final Map<ListableGroup, List<Listable<?>>> mUnchangedItems;
    /**
     * Displayed groups in display order; publishResults replaces it with only the groups that had
     * matches.
     */
    private final ArrayList<ListableGroup> mGroups;
    /**
     * Every group ever added until clear, regardless of filtering or visibility.
     */
    private final ArrayList<ListableGroup> mUnchangedGroups;
    protected LayoutInflater mInflater;
    private ListableGroup mExtensionsGroup;
    /**
     * The two halves of the icon flip are single instances shared by every row, so each animate
     * call replaces the listener any earlier call attached.
     */
    private Animation flipAnimationToMiddle;
    private Animation flipAnimationFromMiddle;

    /**
     * Requires a non-null activity, since the inflater, the group title string and both animations
     * are loaded from it here.
     */
    public ValtatixExpandableAdapter(final Activity activity) {
        mActivity = activity;
        mItems = new HashMap<>();
        mUnchangedItems = new HashMap<>();
        mGroups = new ArrayList<>();
        mUnchangedGroups = new ArrayList<>();
        mInflater = activity.getLayoutInflater();
        mExtensionsGroup = new ListableGroup(activity.getString(R.string.extensions_group_colleagues), ListableGroup.ListableGroupType.EXTENSION);
        // The info icon of each row uses this listener; the clicked view's tag is cast to
        // Serializable and sent to every registered listener.
        mOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dispatchItemClicked((Serializable) v.getTag());
            }
        };

        flipAnimationToMiddle = AnimationUtils.loadAnimation(activity, R.anim.flip_to_middle);
        flipAnimationFromMiddle = AnimationUtils.loadAnimation(activity, R.anim.flip_from_middle);

    }

    /**
     * Only the activity reference changes; mInflater keeps the inflater taken from the activity
     * given to the constructor.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Triggers a full rebind so every visible row redraws with or without the selection icons.
     */
    public void setEditable(boolean editable) {
        this.mEditable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {

        int size = 0;
        // Returns 0 when the position is past mGroups or when getGroup yields null (for example a
        // position beyond the visible groups), since a HashMap lookup of a missing key returns
        // null.
        if(groupPosition < mGroups.size() && mItems.get(getGroup(groupPosition)) != null) {
            size = mItems.get(getGroup(groupPosition)).size();
        }

        return size;
    }

    /**
     * Resolves a position to a group in one of two ways depending on whether a filter is active.
     */
    @Override
    public Object getGroup(final int groupPosition) {

        int count = 0;
        if (mCurrentFiltration != null && !mCurrentFiltration.isEmpty()) {
            // While filtering, mGroups already holds only the matched groups in sorted order, so
            // the position indexes it directly.
            return mGroups.get(groupPosition);
        }
        // Without a filter only visible groups are counted
        for (ListableGroup group : mGroups) {
            count += group.isVisible() ? 1 : 0;
            // Example: groups [A visible, B hidden, C visible] and position 1; count becomes 1 at
            // A, stays 1 at B, reaches 2 at C, so C is returned.
            if ((groupPosition + 1) == count) {
                return group;
            }
        }
        // Reached when the position is at or beyond the number of visible groups.
        return null;
    }

    @Override
    public int getGroupCount() {
        // Counts with the same rule as getGroup so that every position below this count resolves
        // to a non-null group.
        int groupSize = 0;
        if (mCurrentFiltration != null && !mCurrentFiltration.isEmpty()) {
            groupSize = mGroups.size();
        } else {
            for (ListableGroup listableGroup : mGroups) {
                groupSize += listableGroup.isVisible() ? 1 : 0;
            }
        }
        return groupSize;
    }

    /**
     * Use this method to get the full group count
     *
     * @return the group count - all groups where are not filtered
     */
    public int getAllGroupCount() {
        // Unlike getGroupCount, this includes hidden groups and groups a filter has dropped from
        // mGroups.
        return this.mUnchangedGroups.size();
    }

    @Override
    public Listable<?> getChild(final int groupPosition, final int childPosition) {
        // While filtering, the group is read straight from mGroups; otherwise getGroup applies the
        // visible-only counting; either way null is returned when the child position is past the
        // group's list.
        if (mCurrentFiltration != null && !mCurrentFiltration.isEmpty()) {
            return groupPosition <= mGroups.size() && mItems.get(mGroups.get(groupPosition)).size() > childPosition ? mItems.get(mGroups.get(groupPosition)).get(childPosition) : null;
        }
        return groupPosition <= mGroups.size() && getGroup(groupPosition) != null && mItems.get(getGroup(groupPosition)).size() > childPosition ? mItems.get(getGroup(groupPosition)).get(childPosition) : null;
    }

    /**
     * Ids are plain positions; hasStableIds returns false, so the list view does not treat them as
     * identities across data changes.
     */
    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Sorts the master list of each group in mGroups by a comparator chosen from the group type
     * and sort mode, then rebuilds mItems from all master lists, which drops any filtered subset.
     * The sortOrder argument must be non-null because getSortMode calls equals on it.
     */
    public void sort(String sortOrder) {

        int sortMode = getSortMode(sortOrder);

        for (int i = 0; i < mGroups.size(); i++) {

            List<Listable<?>> unchangedItems = mUnchangedItems.get(mGroups.get(i));
            // A group present in mGroups may have no master list, for example the phone-book group
            // that only filtering creates.
            if (unchangedItems == null) {
                continue;
            }

            if (mGroups.get(i).getType() == ListableGroup.ListableGroupType.EXTENSION) {
                if (sortMode == 0) {
                    Collections.sort(unchangedItems, Comparators.SortMode.EXTENSION_NUMBER.getComparator());
                } else if (sortMode == 1) {
                    Collections.sort(unchangedItems, Comparators.SortMode.EXTENSION_LASTNAME.getComparator());
                } else {
                    Collections.sort(unchangedItems, Comparators.SortMode.EXTENSION_FIRSTNAME.getComparator());
                }
            } else if (mGroups.get(i).getType() == ListableGroup.ListableGroupType.CONTACT) {
                if (sortMode == 0) {
                    Collections.sort(unchangedItems, Comparators.SortMode.CONTACT_NUMBER.getComparator());
                } else if (sortMode == 1) {
                    Collections.sort(unchangedItems, Comparators.SortMode.CONTACT_LASTNAME.getComparator());
                } else {
                    Collections.sort(unchangedItems, Comparators.SortMode.CONTACT_FIRSTNAME.getComparator());
                }
            } else if (mGroups.get(i).getType() == ListableGroup.ListableGroupType.PBX) {
                // PBX groups have only two orders: mode 0 sorts by number, and modes 1 and 2 both
                // sort by name.
                if (sortMode == 0) {
                    Collections.sort(unchangedItems, Comparators.SortMode.PBXSORT_NUMBER.getComparator());
                } else {
                    Collections.sort(unchangedItems, Comparators.SortMode.PBXSORT_NAME.getComparator());
                }
            }
        }

        //Now we must clone the mUnchangedItems to mItems... To not make any mistake
        Map<ListableGroup, List<Listable<?>>> filteredMap = new HashMap<>();
        // Each group gets a fresh list holding the same item objects, so later filtering that
        // replaces mItems lists leaves the master lists untouched.
        for (ListableGroup listableGroup : mUnchangedItems.keySet()) {

            ArrayList<Listable<?>> filteredResults = new ArrayList<>();
            for (Listable<?> item : mUnchangedItems.get(listableGroup)) {
                filteredResults.add(item);
            }

            filteredMap.put(listableGroup, filteredResults);

        }
        mItems.clear();
        mItems.putAll(filteredMap);
    }

    /**
     * Maps "extension" to 0 and "lastname" to 1; every other string, "firstname" included, maps to
     * 2.
     */
    private int getSortMode(String sortOrder) {
        String[] sortValues = {"extension", "lastname", "firstname"};
        int sortMode;

        if (sortOrder.equals(sortValues[0])) {
            sortMode = 0;
        } else if (sortOrder.equals(sortValues[1])) {
            sortMode = 1;
        } else {
            sortMode = 2;
        }
        return sortMode;
    }

    /**
     * Registers the group in both group lists on first use, then appends the item to both the
     * displayed and the master list of that group.
     */
    public void addListable(ListableGroup mGroup, Listable<?> item) {
        if (!mGroups.contains(mGroup)) {
            mGroups.add(mGroup);
            if (!mUnchangedGroups.contains(mGroup)) {
                mUnchangedGroups.add(mGroup);
            }
        }
        // If a filter has removed a group from mItems, a new list is created there while the
        // existing master list for that group is appended to.
        if (mItems.containsKey(mGroup)) {
            // This branch expects a master list to exist for the group as well.
            mItems.get(mGroup).add(item);

            synchronized (mUnchangedItems) {
                mUnchangedItems.get(mGroup).add(item);
            }
        } else {
            // Two separate lists are created so that mItems and mUnchangedItems never share a list
            // object.
            ArrayList<Listable<?>> list = new ArrayList<>();
            list.add(item);
            mItems.put(mGroup, list);

            ArrayList<Listable<?>> unchangedList = new ArrayList<>();
            unchangedList.add(item);
            synchronized (mUnchangedItems) {
                if (mUnchangedItems.containsKey(mGroup)) {
                    mUnchangedItems.get(mGroup).add(item);
                } else {
                    mUnchangedItems.put(mGroup, unchangedList);
                }
            }
        }
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // Reuses the recycled view when the list view supplies one; the indicator and title are
        // then overwritten below.
        if (convertView == null) convertView = mInflater.inflate(R.layout.expandablelist_group, null);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator_image);
        ListableGroup group = ((ListableGroup) getGroup(groupPosition));

        // A null group leaves the view as inflated or as it was last bound.
        if (group != null) {
            // A drop-down arrow marks an expanded group and an up arrow a collapsed one, both
            // tinted grey.
            int arrowResourceId = isExpanded ? R.drawable.ic_arrow_drop_down_white_24dp : R.drawable.ic_arrow_drop_up_white_24dp;
            Drawable d = ImageHelperUtils.getDrawableInColor(mActivity, arrowResourceId, mActivity.getResources().getColor(R.color.flow_mid_grey_50_custom));

            indicator.setImageDrawable(d);

            indicator.setVisibility(View.VISIBLE);

            TextView et = (TextView) convertView.findViewById(R.id.expandable_list_group_text);
            et.setText(group.getTitle());
        }

        return convertView;
    }

    /**
     * Binds one row by first resetting every sub-view to a default state, because a recycled
     * convertView still carries the previous row's visibility, images and animation.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {

        final Listable<?> item = getChild(groupPosition, childPosition);
        if (convertView == null) convertView = mInflater.inflate(R.layout.valtatix_list_element, null);

        TextView leftTopText = (TextView) convertView.findViewById(android.R.id.title);
        leftTopText.setVisibility(View.GONE);
        leftTopText.setSelected(true);

        TextView leftBottomText = (TextView) convertView.findViewById(android.R.id.summary);
        leftBottomText.setVisibility(View.GONE);
        leftBottomText.setSelected(true);
        leftBottomText.setTextColor(leftBottomText.getContext().getResources().getColor(R.color.flow_mid_grey_50_custom));

        TextView rightTopText = (TextView) convertView.findViewById(android.R.id.text1);
        rightTopText.setVisibility(View.GONE);

        TextView rightBottomText = (TextView) convertView.findViewById(android.R.id.text2);
        rightBottomText.setVisibility(View.GONE);

        ImageView leftIcon = (ImageView) convertView.findViewById(android.R.id.icon);
        leftIcon.setVisibility(View.VISIBLE);
        // Clears any tag left on the icon by an earlier binding of a recycled view.
        leftIcon.setTag("");

        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iconstatus);
        statusIcon.setVisibility(View.GONE);

        ImageView rightIcon = (ImageView) convertView.findViewById(android.R.id.icon1);
        Drawable d = ImageHelperUtils.getDrawableInColor(convertView.getContext(), R.drawable.ic_info_outline_white_24dp, convertView.getContext().getResources().getColor(R.color.flow_grey_light_50));
        rightIcon.setImageDrawable(d);
        rightIcon.setVisibility(View.VISIBLE);
        // Clicks on the info icon go through mOnClickListener, which forwards the view tag to the
        // listeners.
        rightIcon.setOnClickListener(mOnClickListener);

        TextView notificationNumber = (TextView) convertView.findViewById(R.id.notification);
        notificationNumber.setVisibility(View.GONE);

        ImageView centerIcon = (ImageView) convertView.findViewById(android.R.id.icon2);
        centerIcon.setVisibility(View.GONE);

        // A new holder wraps the looked-up views on each call; it is not stored on the view.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.leftTopText = leftTopText;
        viewHolder.leftBottomText = leftBottomText;
        viewHolder.rightTopText = rightTopText;
        viewHolder.rightBottomText = rightBottomText;
        viewHolder.leftIcon = leftIcon;
        viewHolder.rightIcon = rightIcon;
        viewHolder.centerIcon = centerIcon;
        viewHolder.statusIcon = statusIcon;
        viewHolder.notificationNumber = notificationNumber;
        viewHolder.statusIcon.setAnimation(null);

        // In editable mode selectable items skip the normal binding and get the selection binding
        // below instead.
        if (!mEditable || !(item instanceof Listable.SelectableListable)) {
            item.updateViewHolder(mActivity, viewHolder);
        }

        if (item instanceof Listable.SelectableListable) {
            leftIcon.setVisibility(View.VISIBLE);
            final Listable.SelectableListable element = (Listable.SelectableListable) item;
            // The remaining branches pick the left icon: an isChanged flag means the selection has
            // just toggled and the icon should animate, otherwise the final icon is set at once.
            element.updateViewHolder(true, mActivity, viewHolder);
            if (mEditable && element.isChanged()) {
                if (mEditable && element.isSelected()) {
                    animateFlipFromRegularToSelectedIcon(element, statusIcon, leftIcon);
                } else {
                    animateFlipFromSelectedToRegularIcon(element, leftIcon);
                }
            } else if (mEditable && element.isSelected()) {
                // Clearing the changed flag keeps the next rebind from animating again.
                element.setChanged(false);
                leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
                statusIcon.setVisibility(View.GONE);
            } else {
                element.setChanged(false);
                leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
                // Starts loading the contact avatar over the placeholder set on the line above,
                // when the contact has one.
                setLeftIcon(element, leftIcon);
                statusIcon.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Plays a two-part flip on the left icon ending on the check icon; the status icon is hidden
     * at once and the changed flag is cleared only when the second half ends.
     */
    public void animateFlipFromRegularToSelectedIcon(final Listable.SelectableListable element, ImageView statusIcon, final ImageView leftIcon) {
        statusIcon.setVisibility(View.GONE);
        // Stops any flip still running on this view so the new one starts from the beginning.
        leftIcon.clearAnimation();

        flipAnimationToMiddle.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            // When the first half ends, the second half is started on the same icon.
            public void onAnimationEnd(Animation animation) {
                // Second half of the flip swaps in the selected icon
                leftIcon.startAnimation(flipAnimationFromMiddle);
                flipAnimationFromMiddle.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        // The icon swap happens as the second half starts, when the first half has
                        // turned the view edge-on.
                        leftIcon.setVisibility(View.INVISIBLE);
                        leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
                        leftIcon.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animation animation) {
                        element.setChanged(false);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        leftIcon.startAnimation(flipAnimationToMiddle);
    }

    /**
     * Reverse flip: the check icon is shown during the first half and replaced by the placeholder
     * and avatar as the second half starts.
     */
    public void animateFlipFromSelectedToRegularIcon(final Listable.SelectableListable element, final ImageView leftIcon) {
        setLeftIcon(element, leftIcon);
        leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
        leftIcon.clearAnimation();
        flipAnimationToMiddle.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Second half of the flip swaps in the regular icon
                leftIcon.startAnimation(flipAnimationFromMiddle);

                flipAnimationFromMiddle.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        leftIcon.setVisibility(View.INVISIBLE);
                        leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
                        setLeftIcon(element, leftIcon);
                        leftIcon.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Clearing the flag only after the flip ends means a rebind during the
                        // animation still sees the item as changed.
                        element.setChanged(false);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        leftIcon.startAnimation(flipAnimationToMiddle);
    }

    /**
     * Loads the contact's avatar asynchronously when an avatar resource is set, passing the
     * contact key and last update time to the image helper; otherwise shows the generic account
     * icon.
     */
    public void setLeftIcon(Listable.SelectableListable element, ImageView leftIcon) {
        ContactDTO contact = element.getContact();
        if (contact != null && contact.getAvatarResource() != null) {
            // Assumes mActivity is a ValtatixActivity; any other Activity causes a
            // ClassCastException here.
            ImageHelperUtils.fetchImageAsync(leftIcon, mActivity, contact.getKey(), ((ValtatixActivity) mActivity).getDataService(), true, contact.getLastUpdate(), false);
        } else {
            leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
        }
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    /**
     * Empties both maps and both group lists; the filter text is kept and no change notification
     * is sent, so the caller must notify the list.
     */
    public synchronized void clear() {
        synchronized (mItems) {
            mItems.clear();
        }
        synchronized (mUnchangedItems) {
            mUnchangedItems.clear();
        }
        mGroups.clear();
        mUnchangedGroups.clear();
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, which is
        // why the master map is read under its lock and mItems is swapped under its own.
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must be non-null; it is stored lowercased and that form is passed
                // to the matching helper.
                mCurrentFiltration = constraint.toString();
                mCurrentFiltration = mCurrentFiltration.toLowerCase();

                FilterResults results = new FilterResults();
                int count = 0;
                Map<ListableGroup, List<Listable<?>>> filteredMap = new HashMap<>();

                synchronized (mUnchangedItems) {
                    for (ListableGroup listableGroup : mUnchangedItems.keySet()) {

                        ArrayList<Listable<?>> filteredResults = new ArrayList<>();
                        for (Listable<?> item : mUnchangedItems.get(listableGroup)) {
                            if (ValtatixListHelper.filterObject(mActivity, mCurrentFiltration, item)) {
                                filteredResults.add(item);
                                count++;
                            }
                        }

                        // Groups with no matches are left out entirely, so they disappear from the
                        // displayed list.
                        if (filteredResults.size() > 0) {
                            filteredMap.put(listableGroup, filteredResults);
                        }
                    }
                }

                // Nothing matched: fall back to the phone book, or offer the typed number as a new contact
                if (!mCurrentFiltration.isEmpty() && count == 0) {
                    List<Listable<?>> contacts = new ArrayList<>();
                    // The phone-book search gets the constraint as typed, not the lowercased copy.
                    ContactHelper.getPhoneContacts(mActivity, constraint.toString(), contacts);
                    if (!contacts.isEmpty()) {
                        ListableGroup phoneBookGroup = new ListableGroup(mActivity.getString(R.string.title_phone_book), ListableGroup.ListableGroupType.CONTACT);
                        filteredMap.put(phoneBookGroup, contacts);
                        count += contacts.size();
                    }
                    // When the phone book also has no match and the text is a number per
                    // Utils.checkIfNumber, a single new contact carrying that number is offered;
                    // the contacts list is still empty here, so it holds only that contact.
                    if (count == 0 && Utils.checkIfNumber(mCurrentFiltration)) {
                        ListableGroup newContactGroup = new ListableGroup(mActivity.getString(R.string.title_phone_book), ListableGroup.ListableGroupType.CONTACT);
                        contacts.add(new Listable.ContactListable(ContactHelper.createContactWithNumber(mCurrentFiltration)));
                        filteredMap.put(newContactGroup, contacts);
                        count = contacts.size();
                    }
                }

                results.count = count;
                // The map is handed over as an untyped Object and cast back in publishResults.
                results.values = filteredMap;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                synchronized (mItems) {
                    mItems.clear();
                    if (null != results.values) {
                        Map<ListableGroup, List<Listable<?>>> values = (Map<ListableGroup, List<Listable<?>>>) results.values;
                        mGroups.clear();
                        notifyDataSetChanged();
                        // Groups are rebuilt from the result keys, so only groups with matches or
                        // fallback entries remain displayed.
                        List<ListableGroup> groupList = new ArrayList<>(values.keySet());
                        // Groups without a position (-1) are sorted last
                        Collections.sort(groupList, new Comparator<ListableGroup>() {
                            @Override
                            public int compare(final ListableGroup lhs, final ListableGroup rhs) {
                                // Example: positions 2 and 0 give 2, so the second group comes
                                // first; -1 against 3 gives 1, placing the unpositioned group
                                // last; two -1 positions give 0.
                                int i = -1;
                                if (lhs.getPosition() == -1 && rhs.getPosition() != -1) {
                                    i = 1;
                                } else if (rhs.getPosition() == -1 && lhs.getPosition() != -1) {
                                    i = -1;
                                } else {
                                    i = lhs.getPosition() - rhs.getPosition();
                                }
                                return i;
                            }
                        });
                        mGroups.addAll(groupList);
                        mItems.putAll(values);
                    }
                }

                notifyDataSetChanged();
                // Listeners are told after the list has been notified, so they see the new group
                // and child counts.
                dispatchFiltered();
            }
        };
        return filter;
    }

    /**
     * The same listener is registered at most once; duplicates are ignored.
     */
    public void addItemClickedListener(ValtatixListener itemClickListener) {
        synchronized (listeners) {
            if (!listeners.contains(itemClickListener)) {
                listeners.add(itemClickListener);
            }
        }
    }

    /**
     * Called from the info-icon click listener with the clicked view's tag.
     */
    private void dispatchItemClicked(Serializable param) {
        synchronized (listeners) {
            for (ValtatixListener listener : listeners) {
                listener.actionForItem(param);
            }
        }
    }

    private void dispatchFiltered() {
        synchronized (listeners) {
            for (ValtatixListener listener : listeners) {
                listener.filteredList();
            }
        }
    }

    /**
     * Uses the same test as getGroup, getGroupCount and getChild to decide whether filtered
     * positions apply.
     */
    public boolean isFiltering() {
        return mCurrentFiltration != null && !mCurrentFiltration.isEmpty();
    }
}
