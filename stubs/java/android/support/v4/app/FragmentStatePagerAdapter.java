/* Stand-in for the Android support library's FragmentStatePagerAdapter (not served in a usable form): each page is a frame with a generated id holding a new fragment from getItem;
 * pages leaving the pager have their fragment's state saved and the fragment removed, and the state is given back when the page is made again. */
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final android.app.FragmentManager mManager;
	/**
	 * Held only in memory: saveState is not overridden, so unlike the support adapter these states
	 * are lost when the activity is recreated.
	 */
	private final SparseArray<android.app.Fragment.SavedState> mSavedState = new SparseArray<>();
	private FragmentTransaction mTransaction;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mManager = fm.mManager;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FrameLayout page = new FrameLayout(container.getContext());
		page.setId(View.generateViewId());
		container.addView(page);
		Fragment fragment = getItem(position);
		fragment.setInitialSavedState(mSavedState.get(position));
		if (mTransaction == null) {
			mTransaction = mManager.beginTransaction();
		}
		mTransaction.add(page.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		android.app.Fragment fragment = (android.app.Fragment) object;
		mSavedState.put(position, mManager.saveFragmentInstanceState(fragment));
		if (mTransaction == null) {
			mTransaction = mManager.beginTransaction();
		}
		mTransaction.remove(fragment);
		container.removeView(container.findViewById(fragment.getId()));
	}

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
