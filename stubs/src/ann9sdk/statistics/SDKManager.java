/*
 * Stand-in for the ann9 statistics SDK (an analytics service, not rebuilt): starting it does
 * nothing.
 */
package ann9sdk.statistics;

import android.content.Context;

public class SDKManager {
	public static void Init(Context context, String key) {
	}
}
