/*
 * Part of the small replacement for PhotoView (see PhotoView): the tap listener's type.
 */
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {
	public interface OnPhotoTapListener {
		/** x and y are the tap's place as a share (0 to 1) of the view's width and height. */
		void onPhotoTap(View view, float x, float y);
	}
}
