/*
 * Backs an Android list view with Listable items, keeping a full list and a shown list that holds
 * only the items passing the current text filter. addObject adds to the full list, and adds to the
 * shown list only if ValtatixListHelper.filterObject accepts the item; sort and getFilter rebuild
 * the shown list from the full one. getView resets every row widget, lets the item fill a
 * ViewHolder, and for selectable items in edit mode flips the left icon between a check mark and
 * an avatar. Taps on the right icon pass the view's tag to each registered ValtatixListener.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.data.Listable.SelectableListable;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.dto.ContactDTO;

public class ValtatixListAdapter extends BaseAdapter implements Filterable {
    private static final Logger LOG = LoggerFactory.getLogger(ValtatixListAdapter.class);

    /**
     * The text last used to filter, starting empty; each filter run stores its constraint here, so
     * addObject applies the same rule to new items.
     */
    private String mCurrentFiltration = "";

    private LayoutInflater mInflater = null;
    private android.view.View.OnClickListener mOnClickListener = null;

    private Activity mActivity;

    private boolean mEditable = false;
    private LinkedList<ValtatixListener> listeners = new LinkedList<>();
    /**
     * Items currently shown, in the same relative order as mUnfilteredElements; getCount, getItem
     * and getView read only this list.
     */
    private List<Listable<?>> mElements = new ArrayList<>();
    /**
     * Every item added since the last clear, regardless of the filter.
     */
    private List<Listable<?>> mUnfilteredElements = new ArrayList<>();

    /**
     * Loaded once and shared by all rows; each flip replaces their listeners, so only the most
     * recently started flip's callbacks run.
     */
    private Animation flipAnimationToMiddle;
	private Animation flipAnimationFromMiddle;

    public ValtatixListAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
        mActivity = activity;

        mOnClickListener = new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // The tapped view's tag is cast to Serializable and handed to the listeners.
                dispatchItemClicked((Serializable) v.getTag());
            }
        };

        this.flipAnimationToMiddle = AnimationUtils.loadAnimation(activity, R.anim.flip_to_middle);
		this.flipAnimationFromMiddle = AnimationUtils.loadAnimation(activity, R.anim.flip_from_middle);
	}

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

	public void setEditable(boolean editable) {
		mEditable = editable;
		// getView chooses between the item's own layout and the selection icons based on
		// mEditable, so every row is redrawn.
		notifyDataSetChanged();
	}

	public void addObject(Listable<?> infoElement) {
        synchronized (mUnfilteredElements) {
            mUnfilteredElements.add(infoElement);
        }
        // An item that fails the active filter stays only in the full list until the filter text
        // changes.
        if(ValtatixListHelper.filterObject(mActivity, mCurrentFiltration, infoElement)) {
            mElements.add(infoElement);
        }
    }

    /**
     * Sorts all the elements in the list.
     */
    public void sort() {
        // Elements are ordered by time; elements with equal time keep their current order.
        List<Listable<?>> sortedList = new ArrayList<>(mUnfilteredElements);

        //Get the last elements first (highest timestamp)
        Collections.sort(sortedList, Comparators.NEWEST_FIRST);

        // The sorted copy replaces the full list, and the shown list is rebuilt from it below.
        mUnfilteredElements = sortedList;

        //This will update the mElements list
        mCurrentFiltration = "";
        // Filter.filter works asynchronously, so the shown list is replaced and refreshed in
        // publishResults after sort has returned.
        this.getFilter().filter("");
    }
	    
    /**
     * Removes all the elements from the list
     */
    public void clear() {
        // Each list is emptied under its own lock, the one other methods use for it.
        synchronized (mElements) {
            mElements.clear();
        }
        synchronized (mUnfilteredElements) {
            mUnfilteredElements.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (mElements) {
            return mElements.size();
        }
    }

    @Override
    public Listable<?> getItem(int position) {
        synchronized (mElements) {
            // Out-of-range positions give null rather than throwing; for example, position 5 with
            // 3 shown items returns null.
            return position >= 0 && position < mElements.size() ? mElements.get(position) : null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // There is one row layout for all items, so any recycled row can serve any position.
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) { 
        Listable<?> item = getItem(position);
        // A recycled row still shows its previous item, which is why every widget below is hidden,
        // recoloured or cleared before the item fills it.
        if(convertView == null) {
            convertView = (View) mInflater.inflate(R.layout.valtatix_list_element, null);
        }

        TextView leftTopText = (TextView) convertView.findViewById(android.R.id.title);
        leftTopText.setVisibility(View.GONE);
        leftTopText.setTextColor(mActivity.getResources().getColor(R.color.flow_grey_light_50));

        TextView leftBottomText = (TextView) convertView.findViewById(android.R.id.summary);
        leftBottomText.setVisibility(View.GONE);
        leftBottomText.setTextColor(leftBottomText.getContext().getResources().getColor(R.color.flow_mid_grey_50_custom));

        TextView rightTopText = (TextView) convertView.findViewById(android.R.id.text1);
        rightTopText.setVisibility(View.GONE);
        TextView rightBottomText = (TextView) convertView.findViewById(android.R.id.text2);
        rightBottomText.setVisibility(View.GONE);
        rightBottomText.setTag("");
        ImageView leftIcon = (ImageView) convertView.findViewById(android.R.id.icon);
        leftIcon.setVisibility(View.GONE);
        leftIcon.clearColorFilter();
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iconstatus);
        statusIcon.setVisibility(View.GONE);
        statusIcon.setAnimation(null);

        ImageView rightIcon = (ImageView) convertView.findViewById(android.R.id.icon1);
        // The info icon on the right is always shown, tinted with the theme colour, and its clicks
        // go to dispatchItemClicked.
        rightIcon.setImageDrawable(ImageHelperUtils.getDrawableInColor(convertView.getContext(), R.drawable.ic_info_outline_white_24dp, convertView.getContext().getResources().getColor(R.color.apptheme_base_color)));
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setOnClickListener(mOnClickListener);
        ImageView centerIcon = (ImageView) convertView.findViewById(android.R.id.icon2);
        centerIcon.setVisibility(View.GONE);

        TextView notificationNumberText = (TextView) convertView.findViewById(R.id.notification);
        notificationNumberText.setVisibility(View.GONE);
        TextView memberNumberText = (TextView) convertView.findViewById(R.id.member);
        memberNumberText.setVisibility(View.GONE);

        // A fresh holder is built on every call rather than cached on the row.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.leftTopText = leftTopText;
        viewHolder.leftBottomText = leftBottomText;
        viewHolder.rightTopText = rightTopText;
        viewHolder.rightBottomText = rightBottomText;
        viewHolder.leftIcon = leftIcon;
        viewHolder.rightIcon = rightIcon;
        viewHolder.centerIcon = centerIcon;
        viewHolder.statusIcon = statusIcon;
        viewHolder.statusIcon.setAnimation(null);
        viewHolder.notificationNumber = notificationNumberText;
        viewHolder.memberNumber = memberNumberText;

		// check if its not editable or if item is not selectable, then
		// update.
		if (!mEditable || !(item instanceof SelectableListable)) {
			// A selectable item in edit mode skips this call, because its updateViewHolder(true,
			// ...) below fills the row.
			item.updateViewHolder(mActivity, viewHolder);
		}
		// selectable items show a check icon when selected in edit mode,
		// flipping the icon when the selection has changed
		if (item instanceof SelectableListable) {

			leftIcon.setVisibility(View.VISIBLE);
			final SelectableListable selectableItem = (SelectableListable) item;
			selectableItem.updateViewHolder(true, mActivity, viewHolder);

			// isChanged marks a selection that has not yet been drawn; it triggers a flip, and the
			// flip's end clears the flag so later redraws show the icon without animating.
			if (mEditable && selectableItem.isChanged()) {
				if (mEditable && selectableItem.isSelected()) {
					animateFlipFromRegularToSelectedIcon(selectableItem, statusIcon, leftIcon);
				} else {
					animateFlipFromSelectedToRegularIcon(selectableItem, leftIcon);
				}
			} else {
				if (mEditable && selectableItem.isSelected()) {
					// Clearing the flag here resets an item marked changed while not in edit mode,
					// without animating it.
					selectableItem.setChanged(false);
					leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
					statusIcon.setVisibility(View.GONE);
				} else {
					selectableItem.setChanged(false);
					leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
					setLeftIcon(selectableItem, leftIcon);
					statusIcon.setVisibility(View.VISIBLE);
				}

			}
		}
        return convertView;
    }

	/**
	 * Hides the status icon, then runs the to-middle flip on leftIcon. When that ends, the
	 * from-middle flip starts, and at its start the image becomes the check mark, so the swap
	 * happens while the icon is edge-on.
	 */
	private void animateFlipFromRegularToSelectedIcon(final SelectableListable element, final ImageView statusIcon, final ImageView leftIcon) {
		statusIcon.setVisibility(View.GONE);
		leftIcon.clearAnimation();
		flipAnimationToMiddle.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// leave empty
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// leave empty
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				leftIcon.startAnimation(flipAnimationFromMiddle);
				flipAnimationFromMiddle.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						leftIcon.setVisibility(View.INVISIBLE);
						leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
						leftIcon.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// leave empty
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						element.setChanged(false);
					}
				});
			}
		});
		leftIcon.startAnimation(flipAnimationToMiddle);
	}

	/**
	 * Runs the same two-step flip in the other direction, starting from the check mark and
	 * switching to the avatar through setLeftIcon when the second half begins.
	 */
	private void animateFlipFromSelectedToRegularIcon(final SelectableListable element, final ImageView leftIcon) {
		setLeftIcon(element, leftIcon);
		leftIcon.setImageResource(R.drawable.ic_check_circle_black_48px);
		leftIcon.clearAnimation();

		flipAnimationToMiddle.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// leave empty
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// leave empty
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				leftIcon.startAnimation(flipAnimationFromMiddle);
				flipAnimationFromMiddle.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						leftIcon.setVisibility(View.INVISIBLE);
						leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
						setLeftIcon(element, leftIcon);
						leftIcon.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// leave empty
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						element.setChanged(false);
					}
				});
			}
		});

		leftIcon.startAnimation(flipAnimationToMiddle);

	}

	/**
	 * Loads the contact's avatar only when an avatar resource exists, otherwise uses the default
	 * icon. mActivity must be a ValtatixActivity in the first case.
	 */
	private void setLeftIcon(SelectableListable element, ImageView leftIcon) {
		ContactDTO contact = element.getContact();
		if (contact != null && contact.getAvatarResource() != null) {
			ImageHelperUtils.fetchImageAsync(leftIcon, mActivity, contact.getKey(), ((ValtatixActivity) mActivity).getDataService(), true, contact.getLastUpdate(), false);
		} else {
			leftIcon.setImageResource(R.drawable.ic_account_circle_white_48dp);
		}
	}

	@Override
	public Filter getFilter() {
		// A new Filter object is created on each call.
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Filter runs this on a worker thread, so the full list is read under its lock
				// while matches are copied.
				ValtatixListAdapter.this.mCurrentFiltration = constraint.toString();

				FilterResults results = new FilterResults();
				// Matches keep the order of the full list, so a sorted full list gives a sorted
				// shown list.
				List<Listable<?>> filteredElements = new LinkedList<Listable<?>>();

				synchronized (mUnfilteredElements) {
					for (Listable<?> element : mUnfilteredElements) {
						if (ValtatixListHelper.filterObject(mActivity, mCurrentFiltration, element)) {
							filteredElements.add(element);
						}
					}
				}

				results.count = filteredElements.size();
				results.values = filteredElements;

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The contents are replaced in place, so getItem and getCount keep using the same
				// list object under the same lock.
				synchronized (mElements) {
					mElements.clear();
					mElements.addAll((List<Listable<?>>) results.values);
				}
				notifyDataSetChanged();
			}
		};
		return filter;
	}

    public void addItemClickedListener(ValtatixListener itemClickListener) {
        synchronized (listeners) {
            // Duplicate registrations are ignored by equals, so each listener is called at most
            // once per click.
            if (!listeners.contains(itemClickListener))
                listeners.add(itemClickListener);
        }
    }
    
    private void dispatchItemClicked(Serializable obj) {
        synchronized (listeners) {
            for (ValtatixListener listener : listeners) {
                // Listeners run in registration order while the lock is held.
                listener.actionForItem(obj);
            }
        }
    }
}
