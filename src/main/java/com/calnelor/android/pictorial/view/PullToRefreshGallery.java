/*
 * Wraps a GalleryFlow in the pull-to-refresh base so it can be pulled horizontally. The base class
 * asks this subclass to create the gallery and to say when a pull may begin. A pull may start only
 * from the first item, and never from the end.
 */
package com.calnelor.android.pictorial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.calnelor.android.pictorial.R;

public class PullToRefreshGallery extends PullToRefreshBase<GalleryFlow> {

	public PullToRefreshGallery(Context context) {
		super(context);
	}

	public PullToRefreshGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	@Override
	protected GalleryFlow createRefreshableView(Context context, AttributeSet attrs) {
		GalleryFlow view = new GalleryFlow(context, attrs);
		// The fixed id lets the platform save and restore the gallery's state across recreation.
		view.setId(R.id.gallery);
		return view;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GalleryFlow gallery = getRefreshableView();
		BaseAdapter baseAdapter = (BaseAdapter) gallery.getAdapter();
		// The adapter is read as a BaseAdapter. With no adapter set, pull start is refused, so an
		// empty gallery cannot trigger a refresh.
		return baseAdapter != null && gallery.getSelectedItemPosition() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		// Pulling from the end is always refused, so only the start side refreshes.
		return false;
	}
}
