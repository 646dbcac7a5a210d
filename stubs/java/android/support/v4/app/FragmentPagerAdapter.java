/* Stand-in for the Android support library's FragmentPagerAdapter (not served in a usable form): each page is a frame with a generated id holding the page's fragment;
 * pages leaving the pager are detached and kept in the FragmentManager, and attached again when they come back. */
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class FragmentPagerAdapter extends PagerAdapter {

	private final android.app.FragmentManager mManager;
	private final SparseArray<FrameLayout> mPages = new SparseArray<>();
	private FragmentTransaction mTransaction;

	public FragmentPagerAdapter(FragmentManager fm) {
		mManager = fm.mManager;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout page = mPages.get(position);
		if (page == null) {
			page = new FrameLayout(container.getContext());
			page.setId(View.generateViewId());
			mPages.put(position, page);
		}
		container.addView(page);
		if (mTransaction == null) {
			mTransaction = mManager.beginTransaction();
		}
		String tag = "page:" + page.getId();
		android.app.Fragment fragment = mManager.findFragmentByTag(tag);
		if (fragment != null) {
			mTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			mTransaction.add(page.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mTransaction == null) {
			mTransaction = mManager.beginTransaction();
		}
		mTransaction.detach((android.app.Fragment) object);
		container.removeView(mPages.get(position));
	}

	/**
	 * setPrimaryItem is inherited, so unlike the support adapter the current page's fragment gets
	 * no menu visibility or user-visible hint change.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.getId() == ((android.app.Fragment) object).getId();
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitNowAllowingStateLoss();
			mTransaction = null;
		}
	}
}
