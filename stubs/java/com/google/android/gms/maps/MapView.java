/* Stand-in for Google Maps' MapView (not served in a usable form): a placeholder view that paints a plain
 * background and lists its map's camera and markers (titles and positions) as text. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends View {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GoogleMap mMap;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(229, 227, 223));
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The saved state is ignored; the library restores the map's camera from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
	}

	/** Returns null until onCreate has run. */
	public GoogleMap getMap() {
		return mMap;
	}

	// The placeholder has no tiles to load or release, so the remaining lifecycle calls have nothing to do.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap == null) {
			return;
		}
		float lineHeight = mTextPaint.getFontSpacing();
		float y = lineHeight;
		if (mMap.camera != null) {
			canvas.drawText(mMap.camera.target + " zoom " + mMap.camera.zoom, lineHeight / 2, y, mTextPaint);
			y += lineHeight;
		}
		synchronized (mMap.markers) {
			for (MarkerOptions marker : mMap.markers) {
				canvas.drawText(marker.getTitle() + " " + marker.getPosition(), lineHeight / 2, y, mTextPaint);
				y += lineHeight;
			}
		}
	}
}
