package com.calnelor.android.pictorial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.android.bitmapfun.util.ImageCache;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host as the app meets it on a device: a fresh process (Robolectric keeps static fields from
 * test to test, so the app's singletons are emptied), the stand-in server up and the device on
 * wifi before MyApplication starts. Robolectric uses this class in place of MyApplication in tests.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		try {
			StandInServer.start(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (String singleton : SINGLETONS) {
			int dot = singleton.lastIndexOf('.');
			try {
				Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
				field.setAccessible(true);
				field.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		ImageCache.clearMemCache();
		setOnline(this, true);
		super.onCreate();
	}

	private static final String[] SINGLETONS = { "com.calnelor.android.pictorial.ActivityManager.instance",
			"com.calnelor.android.pictorial.database.NewsFavoritesDB.instance",
			"com.calnelor.android.pictorial.util.PushUtil.pushUtil", "com.calnelor.android.pictorial.util.WeixinUtil.iWXAPI",
			"com.calnelor.android.pictorial.util.DialogUtil.progressDialog", "com.calnelor.android.pictorial.util.ShowTools.toast",
			"com.calnelor.android.pictorial.ver2.push.PushManager.pushManager",
			"com.calnelor.android.pictorial.ver2.push.PushReceiver.mWakeLock" };

	/** Puts the device on wifi, or takes it off every network. */
	public static void setOnline(Context context, boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper and its clock, letting background work finish, until condition holds (10 s at most). */
	public static void idleUntil(BooleanSupplier condition) {
		boolean reached = condition.getAsBoolean();
		for (int i = 0; i < 400 && !reached; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			reached = condition.getAsBoolean();
		}
		if (!reached) {
			throw new AssertionError("condition not reached in 10 s");
		}
	}
}
