package com.calnelor.android.pictorial.bean;

/**
 * An article view for interface 2027: the issue (phase) and the article id.
 */
public class PVRequestParams {
	private String cateID;
	private String articleID;

	public PVRequestParams(String cateID, String articleID) {
		this.cateID = cateID;
		this.articleID = articleID;
	}

	public String getCateID() {
		return cateID;
	}
	public String getArticleID() {
		return articleID;
	}
}
