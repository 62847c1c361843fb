package com.calnelor.android.pulltorefresh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A list adapter in sections: each row comes from getAmazingView and is then told whether it is
 * the first of its section, so it can show or hide that section's header. Without overrides the
 * whole list is one section with no header.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
		return view;
	}

	/** The row at position, without its section header. */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Shows the section header on view when displaySectionHeader, else hides it. */
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
	}

	/** Fills a header pinned above the list with the section of position, at the given alpha. */
	public void configurePinnedHeader(View header, int position, int alpha) {
	}

	/** Hook for adapters that load further pages; page counts from 1. */
	protected void onNextPageRequested(int page) {
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
