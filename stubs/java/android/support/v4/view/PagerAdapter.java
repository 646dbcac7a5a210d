/* Stand-in for the Android support library's PagerAdapter (not served in a usable form): supplies the pages of the stand-in ViewPager. */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	ViewPager mViewPager;

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("instantiateItem is not overridden");
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("destroyItem is not overridden");
	}

	/** Called after a batch of instantiateItem/destroyItem calls. */
	public void finishUpdate(ViewGroup container) {
	}

	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	public CharSequence getPageTitle(int position) {
		return null;
	}

	/**
	 * Only the attached pager hears this; the library also notifies registered data set observers.
	 */
	public void notifyDataSetChanged() {
		if (mViewPager != null) {
			mViewPager.dataSetChanged();
		}
	}
}
