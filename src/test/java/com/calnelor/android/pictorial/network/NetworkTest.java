/*
 * Tests Network's request cache. The key is the MD5 of the URL, the field pairs and the interface.
 * Requests go to StandInServer through requestByPostMethod, with the cache flags set on the
 * instance from getInstance just before each request.
 */
package com.calnelor.android.pictorial.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.MD5Calculator;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request cache the screens rest on: its key, the force-refresh branch, and what is kept. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private static final Map<String, String> LATEST = Collections.singletonMap("id", "0");

	/**
	 * Both flags are set on every call, so no request depends on flags left by an earlier one.
	 */
	private static Network cached(boolean force) {
		Network nw = Network.getInstance();
		nw.isNeedCache = true;
		nw.isForceRefresh = force;
		return nw;
	}

	@Test
	public void keyIsMd5OfUrlFieldsAndInterface() {
		// The key input is the URL, then each field as key=value, then "hi=" and the interface:
		// "u" + "a=1" + "hi=x" gives "ua=1hi=x".
		assertEquals(MD5Calculator.calculateMD5("ua=1hi=x"), Network.getMd5KeyPub("u", Collections.singletonMap("a", "1"), "x"));
	}

	@Test
	public void forceRefreshPassesTheCacheAndOnlySuccessIsKept() throws Exception {
		String key = Network.getMd5KeyPub(Url.REQUEST_URL, LATEST, "2021");
		// A stale success is cached first. With isForceRefresh the request skips it, dataiscache
		// stays false, and the fresh reply overwrites the entry.
		Network.saveCache(key, "{\"State\":{\"Code\":0,\"Msg\":\"\"},\"Contents\":{}}");

		Network forced = cached(true);
		String fresh = forced.requestByPostMethod(RuntimeEnvironment.getApplication(), LATEST, "2021");
		assertFalse(forced.dataiscache);
		assertTrue(fresh.contains("\"ID\": 103"));
		assertEquals(fresh, Network.getCache(key));

		// A refused request (unknown issue) is returned but not cached.
		Map<String, String> unknown = Collections.singletonMap("id", "5");
		// The code-1 reply is returned, but nothing is stored under its key, and the await
		// confirms the request did reach the server.
		String refused = cached(false).requestByPostMethod(RuntimeEnvironment.getApplication(), unknown, "2021");
		assertTrue(refused.contains("\"Code\": 1"));
		assertEquals("", Network.getCache(Url.REQUEST_URL, unknown, "2021"));
		StandInServer.await("hi=2021", "\"id\": \"5\"");
	}
}
