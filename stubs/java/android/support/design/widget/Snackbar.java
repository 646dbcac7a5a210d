/* Stand-in for the Android design library's Snackbar (not served in a usable form): a small bar with the text and an optional action button, added at the
 * bottom of the nearest CoordinatorLayout or content frame above the given view and removed after its duration. Only one is shown at a time. */
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Unlike the library bar, this one appears and goes without animation or swipe-to-dismiss, and its
 * dismiss is private.
 */
public final class Snackbar {

	public static final int LENGTH_INDEFINITE = -2;
	public static final int LENGTH_SHORT = -1;
	public static final int LENGTH_LONG = 0;

	private static WeakReference<Snackbar> sShown = new WeakReference<>(null);

	private final FrameLayout mParent;
	private final LinearLayout mView;
	private final int mDuration;
	private final Runnable mDismiss = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private Snackbar(FrameLayout parent, CharSequence text, int duration) {
		mParent = parent;
		mDuration = duration;
		int padding = Math.round(12 * parent.getResources().getDisplayMetrics().density);
		mView = new LinearLayout(parent.getContext());
		mView.setGravity(Gravity.CENTER_VERTICAL);
		mView.setBackgroundColor(0xFF323232);
		mView.setPadding(padding, padding, padding, padding);
		TextView message = new TextView(parent.getContext());
		message.setTextColor(Color.WHITE);
		message.setText(text);
		mView.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	public static Snackbar make(View view, CharSequence text, int duration) {
		FrameLayout fallback = null;
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v instanceof CoordinatorLayout || (v instanceof FrameLayout && ((View) v).getId() == android.R.id.content)) {
				return new Snackbar((FrameLayout) v, text, duration);
			}
			if (v instanceof FrameLayout) {
				fallback = (FrameLayout) v;
			}
		}
		if (fallback == null) {
			throw new IllegalArgumentException("No suitable parent found from the given view");
		}
		return new Snackbar(fallback, text, duration);
	}

	/**
	 * Each call adds one more button, and a null listener fails only on a tap; the library keeps
	 * one action button and hides it for empty text or a null listener.
	 */
	public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
		Button action = new Button(mView.getContext(), null, android.R.attr.borderlessButtonStyle);
		action.setText(text);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
		mView.addView(action);
		return this;
	}

	public void show() {
		Snackbar shown = sShown.get();
		if (shown != null) {
			shown.dismiss();
		}
		sShown = new WeakReference<>(this);
		mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (mDuration != LENGTH_INDEFINITE) {
			mView.postDelayed(mDismiss, mDuration == LENGTH_SHORT ? 1500 : 2750);
		}
	}

	private void dismiss() {
		mView.removeCallbacks(mDismiss);
		mParent.removeView(mView);
		if (sShown.get() == this) {
			sShown.clear();
		}
	}
}
