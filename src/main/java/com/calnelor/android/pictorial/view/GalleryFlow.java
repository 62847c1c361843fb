package com.calnelor.android.pictorial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The gallery of covers. Scrolling on past the last cover calls loadNext, which asks for the next
 * page, once per touch.
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	public interface LoadNext {
		void loadNext();
	}

	public LoadNext loadNext;
	private boolean mLoadNextCalled;

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isLastSelected() {
		return getCount() > 0 && getSelectedItemPosition() == getCount() - 1;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mLoadNextCalled = false;
		return super.onDown(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A positive distanceX moves the content left, towards the covers after the selected one.
		if (distanceX > 0 && isLastSelected() && loadNext != null && !mLoadNextCalled) {
			mLoadNextCalled = true;
			loadNext.loadNext();
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
}
