/*
 * Serializable pair of an int id and a JSON document kept as raw text; nothing here parses or
 * checks that text.
 */
package com.calnelor.android.pictorial.bean;

import java.io.Serializable;

public class Data implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String json;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
}
