/*
 * Declares one callback that receives a finished request's result as an Object.
 */
package com.calnelor.android.pictorial.network;

/**
 * Http请求结束后的回调接口
 * 
 */
public interface ResultCallback {
	void handlerResult(Object obj);
}
