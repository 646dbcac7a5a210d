/* Stand-in for the Android support library's ViewPager (not served in a usable form): a small working pager without swiping.
 * It keeps the pages next to the current one made, as the library does, and shows only the current page. */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter mAdapter;
	private int mCurItem;
	private SparseArray<Object> mItems = new SparseArray<>();
	private final List<OnPageChangeListener> mListeners = new ArrayList<>();
	private OnPageChangeListener mListener;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.mViewPager = null;
			for (int i = 0; i < mItems.size(); i++) {
				mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
		}
		mAdapter = adapter;
		mCurItem = 0;
		if (adapter != null) {
			adapter.mViewPager = this;
			populate();
		}
	}

	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	/**
	 * The smoothScroll flag is ignored in this stub, so the page always switches at once, unlike
	 * the library, which animates the change when the flag is true.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}
		int old = mCurItem;
		mCurItem = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
		populate();
		if (mCurItem != old) {
			dispatchPageSelected();
		}
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		mListeners.remove(listener);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Only onPageSelected reaches listeners in this stub, while the library also reports
	 * onPageScrolled and onPageScrollStateChanged as pages move; neither of those is ever called
	 * here.
	 */
	private void dispatchPageSelected() {
		if (mListener != null) {
			mListener.onPageSelected(mCurItem);
		}
		for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
			listener.onPageSelected(mCurItem);
		}
	}

	/** Drops the pages the adapter no longer has (POSITION_NONE), moves those it moved, and makes the pages again. */
	void dataSetChanged() {
		SparseArray<Object> kept = new SparseArray<>();
		for (int i = 0; i < mItems.size(); i++) {
			int position = mAdapter.getItemPosition(mItems.valueAt(i));
			if (position == PagerAdapter.POSITION_NONE) {
				mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
			} else {
				kept.put(position == PagerAdapter.POSITION_UNCHANGED ? mItems.keyAt(i) : position, mItems.valueAt(i));
			}
		}
		mItems = kept;
		int old = mCurItem;
		populate();
		if (mCurItem != old) {
			dispatchPageSelected();
		}
	}

	/** Makes the current page and its neighbours, destroys the others, and shows the current page only. */
	private void populate() {
		int count = mAdapter.getCount();
		mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
		for (int i = mItems.size() - 1; i >= 0; i--) {
			int position = mItems.keyAt(i);
			if (position >= count || Math.abs(position - mCurItem) > 1) {
				mAdapter.destroyItem(this, position, mItems.valueAt(i));
				mItems.removeAt(i);
			}
		}
		for (int position = mCurItem - 1; position <= mCurItem + 1; position++) {
			if (position >= 0 && position < count && mItems.indexOfKey(position) < 0) {
				mItems.put(position, mAdapter.instantiateItem(this, position));
			}
		}
		mAdapter.finishUpdate(this);
		Object current = mItems.get(mCurItem);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(current != null && mAdapter.isViewFromObject(child, current) ? VISIBLE : GONE);
		}
	}
}
