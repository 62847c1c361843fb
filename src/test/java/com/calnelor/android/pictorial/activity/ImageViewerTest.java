/*
 * Opens ImageDetailActivity on two URLs: one image the server has, and one it lacks. Tests reach
 * each ImageDetailFragment through the pager's adapter and read its state field: 1 after a load, 2
 * after a failure, and 0 while a retry runs. The bottom buttons save the current image or open a
 * popup window, and a photo tap hides the bottom bar. Finishing returns result code 2 with the
 * current page's URL.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.constant.Url;
import com.example.android.bitmapfun.util.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The image viewer over an article's images. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	private static final String GOOD = Url.SERVER + "/files/a1001.jpg";
	private static final String MISSING = Url.SERVER + "/files/none.jpg";

	/**
	 * Builds and sets up the activity with both URLs and the page to start on.
	 */
	private static ActivityController<ImageDetailActivity> open(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
				.putExtra("urls", new ArrayList<String>(Arrays.asList(GOOD, MISSING))).putExtra("position", position);
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup();
	}

	/**
	 * instantiateItem hands back the fragment at that index, so a test can reach a page without
	 * swiping.
	 */
	private static ImageDetailFragment page(ImageDetailActivity a, int index) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		return (ImageDetailFragment) pager.getAdapter().instantiateItem(pager, index);
	}

	@Test
	public void loadsSavesSharesAndTogglesFullScreen() {
		ActivityController<ImageDetailActivity> c = open(0);
		ImageDetailActivity a = c.get();
		ImageDetailFragment first = page(a, 0);
		TestMyApplication.idleUntil(() -> first.state == 1);
		assertEquals(View.GONE, first.textView.getVisibility());
		assertNotNull(first.mImageView.getDrawable());

		a.mBottomLayout2.performClick();
		// The saved file is named by hashKeyForDisk of the URL plus .jpg, inside the download
		// folder. The toast joins the success string, two spaces and that folder.
		File saved = new File(Directory.IMAGE_DOWNLOAD_DIR, ImageCache.hashKeyForDisk(GOOD) + ".jpg");
		assertTrue(saved.isFile());
		assertEquals(a.getString(R.string.save_success) + "  " + saved.getParent(), ShadowToast.getTextOfLatestToast());

		a.mBottomLayout3.performClick();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		a.onPhotoTap(first.mImageView, 0.5f, 0.5f);
		assertEquals(View.GONE, a.mBottomView.getVisibility());

		a.finish();
		// Finishing reports result code 2, with the shown page's URL under url.
		assertEquals(2, shadowOf(a).getResultCode());
		assertEquals(GOOD, shadowOf(a).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void failedLoadSaysSoAndRetriesOnTap() {
		ImageDetailActivity a = open(1).get();
		ImageDetailFragment second = page(a, 1);
		TestMyApplication.idleUntil(() -> second.state == 2);
		TextView text = second.textView;
		assertEquals("加载失败，点击重试", text.getText().toString());
		// Reset first so the count below measures only the save tap: saving a page that failed to
		// load shows no toast.
		ShadowToast.reset();
		a.mBottomLayout2.performClick();
		assertEquals(0, ShadowToast.shownToastCount());

		// Tapping the failure text restarts the load. The state drops to 0 and the text reads 0%
		// until the retry fails again and the state returns to 2.
		text.performClick();
		assertEquals(0, second.state);
		assertEquals("0%", text.getText().toString());
		TestMyApplication.idleUntil(() -> second.state == 2);
	}
}
