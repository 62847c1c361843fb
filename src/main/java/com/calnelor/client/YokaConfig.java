/*
 * Holds app-wide constants and two mutable static scroll flags.
 */
package com.calnelor.client;

import com.calnelor.android.pictorial.util.YokaUtil;

public class YokaConfig
{
	// 缓存图片路径
	public final static String cachPath = YokaUtil.getStoragePath("/fashion/img");
	// 最小堆内存MIN_HEAP_SIZE，8Mb
	public final static int MIN_HEAP_SIZE = 8 * 1024 * 1024;
	// 虚拟机内存的最大使用率TARGET_HEAP_UTILIZATION为百分比的75%
	public final static float TARGET_HEAP_UTILIZATION = 0.75f;
	// 缓存页数
	public final static int CACHE_PAGE_COUNT = 10;
	// UI更新周期时间
	public final static int UPDATE_UI_PERIOD_TIME = 1 * 1000;// 默认1s
	// 滚动标记
	public static boolean isViewpagerScrowed = false;
	/**
	 * Mutable static flag shared by every reader, with no synchronization.
	 */
	public static boolean isSlidingRight = false;
}
