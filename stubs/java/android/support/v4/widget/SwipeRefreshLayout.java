/* Stand-in for the Android support library's SwipeRefreshLayout (not served in a usable form): a FrameLayout around one scrolling child that calls its
 * OnRefreshListener when the user drags down while the child is scrolled to its top, and shows a spinner while refreshing. */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final ProgressBar mSpinner;
	private final int mTouchSlop;
	private final float mPullDistance;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mStartY;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = 64 * getResources().getDisplayMetrics().density;
		mSpinner = new ProgressBar(context);
		mSpinner.setIndeterminate(true);
		mSpinner.setVisibility(GONE);
		mSpinner.setTranslationZ(8 * getResources().getDisplayMetrics().density);
		addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** The first colour tints the spinner. */
	public void setColorSchemeResources(int... colorResIds) {
		// Only the first colour is used; the library's spinner cycles through all the colours
		// given.
		mSpinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
	}

	private boolean canChildScrollUp() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mSpinner && child.canScrollVertically(-1)) {
				return true;
			}
		}
		return false;
	}

	private boolean canPull() {
		return isEnabled() && !mRefreshing && !canChildScrollUp();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			mBeingDragged = false;
			return false;
		}
		trackDrag(ev);
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			mBeingDragged = false;
			return false;
		}
		if (trackDrag(ev) && mListener != null) {
			mListener.onRefresh();
		}
		return true;
	}

	/** Follows a downward drag; returns true when it is released far enough down, after starting the refresh. */
	private boolean trackDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The spinner stays hidden while dragging, where the library's follows the finger
			// down.
			if (ev.getY() - mStartY > mTouchSlop) {
				mBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			boolean pulled = mBeingDragged && ev.getY() - mStartY > mPullDistance;
			mBeingDragged = false;
			if (pulled) {
				setRefreshing(true);
			}
			return pulled;
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return false;
	}
}
