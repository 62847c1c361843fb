/*
 * Stand-in for the ann9 statistics SDK (an analytics service, not rebuilt): it only notes that
 * it was started.
 */
package ann9sdk.statistics;

import android.content.Context;

public class SDKManager {
	private static String sdkKey;

	public static void Init(Context context, String key) {
		sdkKey = key;
	}
}
