/*
 * Small working replacement for PhotoView (the served 1.2.x lacks resetScale): an ImageView that
 * reports single taps to an OnPhotoTapListener, zooms to twice its size on a double tap, and
 * goes back to its own size on resetScale.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private static final float DOUBLE_TAP_SCALE = 2f;
	private PhotoViewAttacher.OnPhotoTapListener mPhotoTapListener;
	private final GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mPhotoTapListener != null) {
					mPhotoTapListener.onPhotoTap(PhotoView.this, e.getX() / Math.max(1, getWidth()),
							e.getY() / Math.max(1, getHeight()));
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScaleX() > 1f ? 1f : DOUBLE_TAP_SCALE;
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void resetScale() {
		setScaleX(1f);
		setScaleY(1f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
