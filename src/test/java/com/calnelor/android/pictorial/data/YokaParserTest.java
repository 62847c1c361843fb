/*
 * Checks how YokaParser reads the envelope: code comes from State.Code, parseCommonList reads
 * Contents, and text that is not JSON gives code -1.
 */
package com.calnelor.android.pictorial.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reply envelope's codes, as every screen reads them. */
public class YokaParserTest {

	@Test
	public void codeComesFromStateAndBadRepliesGiveMinusOne() {
		YokaParser ok = YokaParser.getInstance("{\"State\":{\"Code\":0,\"Msg\":\"ok\"},\"Contents\":[{\"ID\":3}]}");
		assertEquals(0, ok.code);
		assertEquals(3, ok.parseCommonList().optJSONObject(0).optInt("ID"));
		assertEquals(1, YokaParser.getInstance("{\"State\":{\"Code\":1,\"Msg\":\"no\"}}").code);
		assertEquals(-1, YokaParser.getInstance("网络发生异常").code);
	}
}
