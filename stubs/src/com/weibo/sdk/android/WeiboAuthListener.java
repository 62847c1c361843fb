/*
 * Stand-in for Sina Weibo's Android SDK (see WeiboException): how authorization ends.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	/** values holds access_token and expires_in (seconds). */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);
}
