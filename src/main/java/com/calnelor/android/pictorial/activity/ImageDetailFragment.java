/*
 * Shows one gallery page by loading its URL, taken from the fragment arguments, through the
 * ImageFetcher owned by ImageDetailActivity, with percentage text and a progress view while
 * loading. The state field is 0 while loading, 1 after success and 2 after failure. The activity
 * reads it before saving or sharing. After a failure the text becomes a retry button, and onResume
 * clicks it, so returning to the screen retries a failed load.
 */
package com.calnelor.android.pictorial.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.calnelor.android.pictorial.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	public String mImageUrl;
	public ImageView mImageView;
	public ImageFetcher mImageFetcher;
	public TextView textView;
	public View progressbar;
	public int state;
	ImageDetailActivity activity;

	/**
	 * Factory method to generate a new instance of the fragment given an image
	 * url.
	 *
	 * @param imageUrl
	 *            The image url to load
	 * @return A new instance of ImageDetailFragment with the image url in its arguments
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// Keeps the host cast to ImageDetailActivity. Attaching to any other activity throws
		// ClassCastException here.
		super.onAttach(this.activity = (ImageDetailActivity) activity);
	}

	/**
	 * Populate image using a url from extras, use the convenience factory
	 * method {@link ImageDetailFragment#newInstance(String)} to create this
	 * fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.imageView);
		textView = (TextView) v.findViewById(R.id.txt_1);
		progressbar = v.findViewById(R.id.progressbar);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fetcher comes from the host, so the retry handler and the first load are set up only
		// when the host is ImageDetailActivity.
		if (ImageDetailActivity.class.isInstance(getActivity())) {
			mImageFetcher = ((ImageDetailActivity) getActivity()).getImageFetcher();
			textView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Only the failed state reacts. Clicks while loading or after success are
					// ignored.
					if(state == 2){
						state = 0;
						progressbar.setVisibility(View.VISIBLE);
						textView.setText("0%");
						mImageFetcher.loadImage(mImageUrl, mImageView, new MyImageDownloadListener());
					}
				}
			});
			mImageFetcher.loadImage(mImageUrl, mImageView, new MyImageDownloadListener());
		}
		
		// Casting to PhotoView requires the layout's imageView to be a PhotoView. The tap callback
		// reaches the host only if the host implements the listener.
		if (PhotoViewAttacher.OnPhotoTapListener.class.isInstance(getActivity())) {
			((PhotoView)mImageView).setOnPhotoTapListener((PhotoViewAttacher.OnPhotoTapListener) getActivity());
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries the load on resume only if it had failed, because the click handler ignores
		// every other state.
		textView.performClick();
	}
	public ImageView getImageView() {
		return mImageView;	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageView != null) {
			// Cancels any pending load for this view and drops its drawable.
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
		}

		// Download callbacks that arrive after destruction check textView and then skip all view
		// updates.
		textView = null;
	}
	
	private final class MyImageDownloadListener extends ImageWorker.ImageDownloadListener{
		@Override
		public void downloadSuccess(Bitmap bitmap, ImageView imageView) {
			state = 1;
			if (textView != null) {
				textView.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
			}
		}
		@Override
		public void downloadFailed() {
			state = 2;
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText("加载失败，点击重试");
				progressbar.setVisibility(View.GONE);
			}
		}
		@Override
		public void downloadPercent(int percent) {
			// Any progress report puts the page back into the loading state.
			state = 0;
			super.downloadPercent(percent);
			if (textView != null) {
				textView.setText(percent + "%");
			}
		}
	}
}
