/*
 * Renders queue members as child rows of an expandable list. Each row is first drawn through the
 * member's own view-holder update, then its left icon is chosen by edit mode and selection. Rows
 * whose member is editable get a logged-in toggle, and taps on it are forwarded to every
 * registered QueueMemberListener. setEditable switches the mode and redraws, so the icon choice in
 * getChildView follows the last mode set.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;

public class QueueMemberExpandableListAdapter extends ValtatixExpandableAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(QueueMemberExpandableListAdapter.class);

    /**
     * Edit mode flag; only getChildView reads it, and setEditable changes it and triggers a
     * redraw.
     */
    private boolean mEditable = false;
    /**
     * Listeners for logged-in toggle taps; every access locks on this list, and
     * addItemClickedListener keeps it free of duplicates.
     */
    private LinkedList<QueueMemberListener> listeners = new LinkedList<QueueMemberListener>();
    Animation flipAnimationToMiddle;
    Animation flipAnimationFromMiddle;


    public QueueMemberExpandableListAdapter(Activity activity) {
        super(activity);

        // Both flip animations are loaded once per adapter from animation resources rather than on
        // each row draw.
        flipAnimationToMiddle = AnimationUtils.loadAnimation(activity,
                R.anim.flip_to_middle);
        flipAnimationFromMiddle = AnimationUtils.loadAnimation(activity,
                R.anim.flip_from_middle);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Every child is assumed to be a QueueMemberListable; any other type in the group data
        // fails this cast with a ClassCastException.
        final Listable.QueueMemberListable element = (Listable.QueueMemberListable) getChild(groupPosition, childPosition);

        // Recycled rows keep their previous views and listeners, so the steps below reset each one
        // to avoid carrying state from another member into this row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.queue_info_activity_member_list_item, null);
        }

        final TextView leftTopText = (TextView) convertView.findViewById(android.R.id.title);
        final TextView leftBottomText = (TextView) convertView.findViewById(android.R.id.summary);
        final ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iconstatus);
        final TextView rightTopText = (TextView) convertView.findViewById(android.R.id.text1);
        final TextView rightBottomText = (TextView) convertView.findViewById(android.R.id.text2);
        final ImageView leftIcon = (ImageView) convertView.findViewById(android.R.id.icon);
        final ImageView centerIcon = (ImageView) convertView.findViewById(android.R.id.icon2);
        TextView notificationNumberText = (TextView) convertView.findViewById(R.id.notification);
        ToggleButton loggedInToggleButton = (ToggleButton) convertView.findViewById(R.id.queue_member_logged_in_toggle);
        // A fresh holder is built on every call rather than stored in the row's tag, so the view
        // lookups above repeat on each draw.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.leftTopText = leftTopText;
        viewHolder.leftBottomText = leftBottomText;
        viewHolder.rightTopText = rightTopText;
        viewHolder.rightBottomText = rightBottomText;
        viewHolder.leftIcon = leftIcon;
        viewHolder.centerIcon = centerIcon;
        viewHolder.statusIcon = statusIcon;
        viewHolder.notificationNumber = notificationNumberText;

        // Clears any animation left on the status icon by the row's earlier use before the new
        // member's state is applied.
        viewHolder.statusIcon.setAnimation(null);

        // The member fills in its own texts and icons first; the edit-mode branch below then
        // overrides the left and status icons.
        element.updateViewHolder(true, mActivity, viewHolder);

        // There are three cases. A changed member in edit mode gets a flip animation toward its
        // new selection state. A selected, unchanged member in edit mode shows the check icon with
        // the status icon hidden. Everything else shows the account icon and the status icon and
        // clears the changed flag. For example, leaving edit mode with a selected member falls to
        // the last case.
        if (mEditable && element.isChanged()) {
            if (mEditable && element.isSelected()) {
                animateFlipFromRegularToSelectedIcon(element, statusIcon, leftIcon);
            } else {
                animateFlipFromSelectedToRegularIcon(element, leftIcon);
            }
        } else if (mEditable && element.isSelected()) {
            element.setChanged(false);
            leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
            statusIcon.setVisibility(View.GONE);
        } else {
            element.setChanged(false);
            leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
            setLeftIcon(element, leftIcon);
            statusIcon.setVisibility(View.VISIBLE);
        }

        // getEditable returns a Boolean, so the null check comes first to avoid unboxing null;
        // both null and false hide the toggle.
        if ((element.getQueueMember().getEditable() != null) && (element.getQueueMember().getEditable())) {
            // With the checked-change listener cleared, setChecked can restore the member's state
            // without firing a handler. Taps are handled by the click listener instead, which
            // setChecked does not trigger.
            loggedInToggleButton.setOnCheckedChangeListener(null);
            loggedInToggleButton.setVisibility(View.VISIBLE);
            loggedInToggleButton.setEnabled(true);
            loggedInToggleButton.setChecked(element.getQueueMember().getLoggedIn());
            // The tag carries the member, so the click handler reports whichever member this
            // recycled row currently shows.
            loggedInToggleButton.setTag(element);
            loggedInToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton toggle = (ToggleButton) view;
                    Listable.QueueMemberListable queueMemberItem = (Listable.QueueMemberListable) toggle.getTag();
                    boolean loggedIn = toggle.isChecked();
                    dispatchLoggedInStatusChanged(queueMemberItem, loggedIn);
                }
            });
        } else {
            loggedInToggleButton.setOnCheckedChangeListener(null);
            // INVISIBLE rather than GONE keeps the toggle's space in the row layout.
            loggedInToggleButton.setVisibility(View.INVISIBLE);
            loggedInToggleButton.setEnabled(false);
        }

        return convertView;
    }

    @Override
    public void setEditable(boolean editable) {
        this.mEditable = editable;
        // Redraws all rows so getChildView reapplies the icon rules under the new mode.
        notifyDataSetChanged();
    }

    /**
     * A listener already present (by equals) is not added again, so each listener is called at
     * most once per tap.
     */
    public void addItemClickedListener(QueueMemberListener itemClickListener) {
        synchronized (listeners) {
            if (!listeners.contains(itemClickListener)) {
                listeners.add(itemClickListener);
            }
        }
    }

    /**
     * Calls listeners in registration order while holding the list lock, so additions from other
     * threads wait until every listener has been called.
     */
    private void dispatchLoggedInStatusChanged(Listable.QueueMemberListable queueMemberListItem, boolean loggedIn) {
        synchronized (listeners) {
            for (QueueMemberListener listener : listeners) {
                listener.changeLoggedInStatus(queueMemberListItem, loggedIn);
            }
        }
    }

    /**
     * Receives the member and the toggle's checked state after a user tap.
     */
    public interface QueueMemberListener {
        void changeLoggedInStatus(Listable.QueueMemberListable queueMemberListItem, boolean loggedIn);
    }
}
