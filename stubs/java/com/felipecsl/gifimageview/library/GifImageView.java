/* Stand-in for the GifImageView library (not served in a usable form): an ImageView that decodes the GIF bytes it
 * is given with Android's ImageDecoder (animated from Android 9 on) or, on older releases, shows the first frame. */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBytes(byte[] bytes) {
		stopAnimation();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
			} catch (IOException e) {
				Log.w("GifImageView", "Could not decode GIF", e);
				setImageDrawable(null);
			}
		} else {
			setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
	}

	/**
	 * Before Android 9 only a still bitmap is set, so this does nothing; the library animates on
	 * every release.
	 */
	public void startAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).start();
		}
	}

	public void stopAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).stop();
		}
	}

	public boolean isAnimating() {
		Drawable drawable = getDrawable();
		return drawable instanceof Animatable && ((Animatable) drawable).isRunning();
	}

	public void clear() {
		stopAnimation();
		setImageDrawable(null);
	}
}
