/*
 * Stand-in for Tencent Weibo's SDK (see OAuthV1): posting a status with a picture. The answer is
 * computed from what is sent: "ok" with the new status id when the OAuth values are all there,
 * the text is 1 to 140 characters and the picture file exists; otherwise an error message.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv1.OAuthV1;

import org.json.JSONObject;

import java.io.File;

public class TAPI {
	public TAPI(String oauthVersion) {
	}

	public String addPic(OAuthV1 oAuth, String format, String content, String clientip, String picpath)
			throws Exception {
		JSONObject reply = new JSONObject();
		if (empty(oAuth.getOauthToken()) || empty(oAuth.getOauthTokenSecret()) || empty(oAuth.getOauthVerifier())) {
			reply.put("ret", 3).put("msg", "check sign error");
		} else if (empty(content) || content.length() > 140) {
			reply.put("ret", 1).put("msg", "content error");
		} else if (empty(picpath) || !new File(picpath).isFile()) {
			reply.put("ret", 1).put("msg", "pic error");
		} else {
			reply.put("ret", 0).put("msg", "ok")
					.put("data", new JSONObject().put("id", Math.abs((oAuth.getOauthToken() + content).hashCode())));
		}
		return reply.toString();
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/** Nothing is held open between posts. */
	public void shutdownConnection() {
	}
}
