/* Stand-in for the Android design library's TabLayout (not served in a usable form): a row of equal tabs, one per page of a ViewPager (titled by
 * getPageTitle), that follows the pager's page changes; a tap selects the tab and tells the one OnTabSelectedListener, which by default moves the pager. */
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the design library's HorizontalScrollView, this row never scrolls and draws no indicator
 * under the selected tab.
 */
public class TabLayout extends LinearLayout {

	public interface OnTabSelectedListener {
		void onTabSelected(Tab tab);

		void onTabUnselected(Tab tab);

		void onTabReselected(Tab tab);
	}

	public final class Tab {

		private final int mPosition;
		private final CharSequence mText;
		private final FrameLayout mView;
		private View mCustomView;

		/**
		 * Tabs come only from setupWithViewPager; there is no newTab or addTab.
		 */
		Tab(int position, CharSequence text) {
			mPosition = position;
			mText = text;
			mView = new FrameLayout(getContext());
			mView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(Tab.this);
				}
			});
			setCustomView(null);
		}

		public int getPosition() {
			return mPosition;
		}

		public CharSequence getText() {
			return mText;
		}

		public boolean isSelected() {
			return mSelected == this;
		}

		public View getCustomView() {
			return mCustomView;
		}

		/** Shows the view in place of the tab's title; null shows the title again. */
		public Tab setCustomView(View view) {
			mCustomView = view;
			mView.removeAllViews();
			if (view == null) {
				TextView title = new TextView(getContext());
				title.setText(mText);
				title.setTextColor(mTabTextColors);
				title.setAllCaps(true);
				view = title;
			}
			mView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mView.setSelected(isSelected());
			return this;
		}
	}

	private final ColorStateList mTabTextColors;
	private final List<Tab> mTabs = new ArrayList<>();
	private Tab mSelected;
	private OnTabSelectedListener mListener;
	private ViewPager mViewPager;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position < mTabs.size() && mTabs.get(position) != mSelected) {
				selectTab(mTabs.get(position));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public TabLayout(Context context) {
		this(context, null);
	}

	/** Unselected tabs are in the theme's secondary text colour and the selected one in its primary text colour. */
	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
		mTabTextColors = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { a.getColor(0, 0xFF000000), a.getColor(1, 0x8A000000) });
		a.recycle();
	}

	/** Makes one tab per page of the pager's adapter, selects the pager's current page and follows the pager from then on. */
	public void setupWithViewPager(final ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		mViewPager = viewPager;
		removeAllViews();
		mTabs.clear();
		mSelected = null;
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			Tab tab = new Tab(i, adapter.getPageTitle(i));
			tab.mView.setPadding(padding, padding, padding, padding);
			mTabs.add(tab);
			addView(tab.mView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		viewPager.addOnPageChangeListener(mPageListener);
		setOnTabSelectedListener(new OnTabSelectedListener() {
			@Override
			public void onTabSelected(Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(Tab tab) {
			}

			@Override
			public void onTabReselected(Tab tab) {
			}
		});
		if (viewPager.getCurrentItem() < mTabs.size()) {
			selectTab(mTabs.get(viewPager.getCurrentItem()));
		}
	}

	/** Replaces the listener, including the one setupWithViewPager set to move the pager. */
	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		mListener = listener;
	}

	public int getTabCount() {
		return mTabs.size();
	}

	public Tab getTabAt(int index) {
		return (index >= 0 && index < mTabs.size()) ? mTabs.get(index) : null;
	}

	public ColorStateList getTabTextColors() {
		return mTabTextColors;
	}

	private void selectTab(Tab tab) {
		Tab previous = mSelected;
		if (previous == tab) {
			if (mListener != null) {
				mListener.onTabReselected(tab);
			}
			return;
		}
		mSelected = tab;
		if (previous != null) {
			previous.mView.setSelected(false);
			if (mListener != null) {
				mListener.onTabUnselected(previous);
			}
		}
		tab.mView.setSelected(true);
		if (mListener != null) {
			mListener.onTabSelected(tab);
		}
	}
}
