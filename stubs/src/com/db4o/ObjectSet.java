/*
 * Part of the db4o replacement (see Db4oEmbedded): a query's result, a list that can also be read
 * once through hasNext and next.
 */
package com.db4o;

import java.util.ArrayList;

public class ObjectSet<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private int cursor;

	public boolean hasNext() {
		return cursor < size();
	}

	public T next() {
		return get(cursor++);
	}
}
