/*
 * Shares content into the WeChat app through its open SDK: as an image, as a link card with a
 * title, a text excerpt and a thumbnail, or as a fixed recommendation link with the app icon.
 * Every public send path uses one lazily created IWXAPI kept in a static field, registers the app
 * ID, builds a WXMediaMessage and sends a SendMessageToWX.Req. The request's scene comes from
 * TO_PENGYOUQUAN or TO_PENGYOU. getContentAndUrl turns bracket-tagged page content into an excerpt
 * and the first image URL, and bitmapToByteArray turns scaled thumbnails into JPEG bytes.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageCache;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.activity.ImageDetailActivity;
import com.calnelor.android.pictorial.bean.Content;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.constant.Url;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinUtil {
	// 微信APPID
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	// 缩略图最长边的像素数
	private static final int THUMB_SIZE = 120;
	// 分享到朋友圈0，分享到朋友1
	public static final int TO_PENGYOUQUAN = 0;
	public static final int TO_PENGYOU = 1;

	// 微信朋友圈支持的版本号
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Built on the first getWeiXinAPI call and reused after that, so the Context passed to later
	 * calls is ignored.
	 */
	private static IWXAPI iWXAPI;
	private static final String TAG = "WeixinUtil";

	public static IWXAPI getWeiXinAPI(Context context) {
		if (iWXAPI == null) {
			iWXAPI = WXAPIFactory.createWXAPI(context, APP_ID, true);
		}
		return iWXAPI;
	}

	// 向微信注册
	public static void registerToWeiXin(Context context) {
		getWeiXinAPI(context).registerApp(APP_ID);
	}

	// 判断是否安装微信
	public static boolean isWeiXinInstalled(Context context) {
		return getWeiXinAPI(context).isWXAppInstalled();
	}

	// 判断微信朋友圈是否支持
	public static boolean isWeiXinPengYouQuanSupported(Context context) {
		// True when the installed app reports an API level at or above TIMELINE_SUPPORTED_VERSION;
		// only the timeline scene needs this check.
		return getWeiXinAPI(context).getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}

	// 检查微信是否安装，朋友圈是否支持
	public static void checkWeiXin(Context context, int mToweixinFriendsOrTimeline) {
		// Shows a toast only: it returns nothing and throws nothing, so sendToWeiXin still
		// registers and sends after a failed check. Timeline support is checked only for
		// TO_PENGYOUQUAN.
		if (!isWeiXinInstalled(context)) {
			ShowTools.toast(R.string.weixin_not_installed);
		} else {
			if (mToweixinFriendsOrTimeline == WeixinUtil.TO_PENGYOUQUAN) {
				if (!isWeiXinPengYouQuanSupported(context)) {
					ShowTools.toast(R.string.weixin_pengyouquan_not_supported);
				}
			}
		}
	}

	/**
	 * 发送文字和图片到微信
	 * 
	 * @param context
	 * @param url
	 *            图片地址
	 * @param data
	 * @param isSaveVisible
	 *            是否是从立即保存分享过来的
	 * @param mToweixinFriendsType
	 */
	public static void sendToWeiXin(Context context, String url, Data data, boolean isSaveVisible, int mToweixinFriendsType) {
		// flag＝1 说明要从data的json中取图片地址和文字，其余的直接使用传入的url
		int flag = isSaveVisible ? 0 : 1;

		// input and contentAndUrl are filled only when flag is 1, which is exactly when
		// isSaveVisible is false, so the web page branch below can rely on them while the save
		// branch never reads them.
		JSONObject input = null;

		String[] contentAndUrl = null;

		ImageDetailActivity.BitmapAndSource bitmapSource = null;

		switch (flag) {
		case 1:

			// Malformed data JSON ends the share with only a log entry and no toast.
			try {
				input = new JSONObject(data.getJson());
			} catch (JSONException e) {
				YokaLog.e(e);
				return;
			}
			// Index 0 is the text excerpt (at most 30 chars plus "..."), and index 1 is the first
			// image URL, which replaces the url argument.
			contentAndUrl = getContentAndUrl(input);
			url = contentAndUrl[1];
			// Requests a compressed image as wide as the screen minus 10dp on each side minus 1.
			// If dipToPixel(10) gives 30, a 1080 px screen asks for 1019. context must be a
			// FragmentActivity, or the cast throws.
			bitmapSource = ImageDetailActivity.getBitmapCache(Url.getComressUrl(url, DisplayUtil.getDeviceWidthHeight()[0] - DisplayUtil.dipToPixel(10.0F) * 2 - 1),
					(FragmentActivity) context, new ImageCache.ImageCacheParams(context, "images"));

			break;
		default:
			bitmapSource = ImageDetailActivity.getBitmapCache(url, (FragmentActivity) context, new ImageCache.ImageCacheParams(context, "images"));
			break;
		}
		// Past this check the bitmap is non-null, so no request is sent without a picture.
		if (bitmapSource.bitmap == null) {
			ShowTools.toast(R.string.share_no_pic);
			return;
		}

		checkWeiXin(context, mToweixinFriendsType);

		// 向微信注册	
		getWeiXinAPI(context).registerApp(APP_ID);
		
		if(isSaveVisible){
			//立即保存
			WXMediaMessage msgPic = new WXMediaMessage();
			WXImageObject imgObj = new WXImageObject();

			// Runs before the source bitmap may be recycled below, since it is handed that bitmap.
			// A null path falls back to sharing by the remote url.
			String localImagePath = ImageDetailActivity.createShareToSdcard(bitmapSource.bitmap);
			
			if (localImagePath == null) {
				// 网络
				imgObj.imageUrl = url;
			}else{
				imgObj.setImagePath(localImagePath);
			}

			msgPic.mediaObject = imgObj;
			YokaLog.d(TAG, "localImagePath------>" + localImagePath);
			
			YokaLog.d(TAG, "bmp------>" + bitmapSource.bitmap);
			if (bitmapSource.bitmap != null) {
				// Fits the longer side to THUMB_SIZE and keeps the aspect ratio: 800x600 gives
				// 120x90, 600x800 gives 90x120, and a square falls to the else branch as 120x120.
				float w = bitmapSource.bitmap.getWidth();
				float h = bitmapSource.bitmap.getHeight();
				float scacle = w / h;

				int width, height;
				if (w > h) {
					width = THUMB_SIZE;
					height = (int) (width / scacle);
				} else {
					height = THUMB_SIZE;
					width = (int) (height * scacle);
				}

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapSource.bitmap, width, height, true);

				// The source is recycled only when fromMem is false, and only after the scaled
				// copy exists.
				if (!bitmapSource.fromMem) {
					bitmapSource.bitmap.recycle();
				}
				// bitmapToByteArray recycles thumbBmp, so it must not be used after this line.
				msgPic.thumbData = bitmapToByteArray(thumbBmp, true);// 设置缩略图
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the request's transaction string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msgPic;

				// A type other than 0 or 1 matches no case and leaves scene at the request's
				// default.
				switch (mToweixinFriendsType) {
				case TO_PENGYOUQUAN:
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					break;
				case TO_PENGYOU:
					req.scene = SendMessageToWX.Req.WXSceneSession;
					break;
				}

				getWeiXinAPI(context).sendReq(req);
			}
		}else{
			// The link card takes its target from the JSON "url" (trimmed), its title from "title"
			// and its description from the excerpt.
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = input.optString("url").trim();
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = input.optString("title");
			msg.description = contentAndUrl[0];

			if (bitmapSource.bitmap != null) {
				float w = bitmapSource.bitmap.getWidth();
				float h = bitmapSource.bitmap.getHeight();
				float scacle = w / h;

				int width, height;
				if (w > h) {
					width = THUMB_SIZE;
					height = (int) (width / scacle);
				} else {
					height = THUMB_SIZE;
					width = (int) (height * scacle);
				}

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapSource.bitmap, width, height, true);

				if (!bitmapSource.fromMem) {
					bitmapSource.bitmap.recycle();
				}
				msg.thumbData = bitmapToByteArray(thumbBmp, true);// 设置缩略图
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;

				switch (mToweixinFriendsType) {
				case TO_PENGYOUQUAN:
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					break;
				case TO_PENGYOU:
					req.scene = SendMessageToWX.Req.WXSceneSession;
					break;
				}
				YokaLog.d(TAG, "发送微信方式===req.scene is " + req.scene);
				getWeiXinAPI(context).sendReq(req);
			}
		}
		
	}

	/**
	 * 从contentBean里面判断是否有文字，有的话取出来，以及第一张图片的url
	 * 
	 * @param input
	 */
	public static String[] getContentAndUrl(JSONObject input) {
		return getContentAndUrl(input, 30, true);
	}

	/**
	 * 看contentBean里面是否含有文字，根据fontSize以及是否需要图片来输出特定的内容
	 * 
	 * @param input
	 */
	public static String[] getContentAndUrl(JSONObject input, int fontSize, boolean isImageUrlNeeded) {
		// input must hold a "pages" array whose entries are objects; optJSONArray gives null when
		// the key is missing, and the length() call then throws.
		JSONArray pageJSONArray = input.optJSONArray("pages");
		String answer;

		ArrayList<Content> list = new ArrayList<Content>();
		for (int i = 0; i < pageJSONArray.length(); i++) {
			answer = pageJSONArray.optJSONObject(i).optString("content");
			// Content "Hello[img]pic.jpg[/img]World" splits into "Hello[img]pic.jpg" and "World".
			// The first gives text "Hello" with URL "pic.jpg", and the second gives text "World"
			// with no URL.
			String[] split = org.apache.commons.lang3.StringUtils.trim(answer).split("\\[/img\\]");
			for (int j = 0; j < split.length; j++) {
				int index = org.apache.commons.lang3.StringUtils.trim(split[j]).indexOf("[img]");
				split[j] = org.apache.commons.lang3.StringUtils.trim(split[j]);
				Content content = new Content();
				if (index == 0) {
					content.setText(null);
					// The URL is everything after the first ']' in the segment, which for an
					// image-only segment is just past "[img]".
					content.setImageUrl(split[j].substring(split[j].indexOf("]") + 1, split[j].length()));
					list.add(content);
				} else if (index > 0) {
					content.setText(split[j].substring(0, index));
					content.setImageUrl(split[j].substring(split[j].indexOf("]") + 1, split[j].length()));
					list.add(content);
				} else if (org.apache.commons.lang3.StringUtils.isNotBlank(split[j])) {
					content.setText(split[j]);
					content.setImageUrl(null);
					list.add(content);
				}
			}
		}

		String url = null;

		StringBuffer contentBuffer = new StringBuffer("");

		// When no image is needed the URL counts as found from the start, so the loop can stop as
		// soon as the text is full.
		boolean isUrlFound = !isImageUrlNeeded;
		boolean isTextOver = false;

		for (Content content : list) {
			if (isUrlFound && isTextOver) {
				break;
			}

			if (!isTextOver) {
				if (content.getText() != null) {
					contentBuffer.append(content.getText());
					// Text is added whole, so the buffer may run past fontSize; the cut happens in
					// the return below.
					if (contentBuffer.length() >= fontSize) {
						isTextOver = true;
					}
				}
			}
			
			if(!isUrlFound){
				if (content.getImageUrl() != null) {
					url = content.getImageUrl();
					isUrlFound = true;
				}
			}

		}
		// With fontSize 30, texts of 3 and 40 chars give 43, so the first 30 chars plus "..." are
		// returned. Exactly 30 chars also gets "...". url is null when no image was found or none
		// was needed.
		return new String[] { isTextOver ? contentBuffer.subSequence(0, fontSize) + "..." : contentBuffer.toString() + "", url };
	}

	// 直接点出微信，不分享图片
	public static void sendToWeiXin(Context context, int mToweixinFriendsOrTimeline) {
		// Shares a link to the app's recommendation page, with title and description from string
		// resources and the app icon as thumbnail.
		checkWeiXin(context, mToweixinFriendsOrTimeline);

		// 向微信注册
		getWeiXinAPI(context).registerApp(APP_ID);

		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = context.getString(R.string.recommended_url);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = context.getString(R.string.recommended_title);
		msg.description = context.getString(R.string.recommended_description);

		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
		// Forced to 100x100 whatever the icon's aspect ratio; the decoded icon is recycled because
		// only the thumbnail is sent.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = bitmapToByteArray(thumbBmp, true);// 设置缩略图

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		switch (mToweixinFriendsOrTimeline) {
		case TO_PENGYOUQUAN:
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			break;
		case TO_PENGYOU:
			req.scene = SendMessageToWX.Req.WXSceneSession;
			break;
		}
		YokaLog.d(TAG, "发送微信方式===req.scene is " + req.scene);
		getWeiXinAPI(context).sendReq(req);
	}

	// 把图片转换成字节数组
	private static byte[] bitmapToByteArray(Bitmap bmp, boolean needRecycle) {
		byte[] result = null;
		// Returns null for a null or already recycled bitmap, so callers get a null thumbnail
		// instead of an exception.
		if (bmp != null && !bmp.isRecycled()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Compression copies the pixels into output, so recycling right after does not affect
			// the returned bytes.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
			if (needRecycle) {
				bmp.recycle();
			}

			result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
				YokaLog.e(e);
			}
		}

		return result;
	}
}
