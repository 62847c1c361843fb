/*
 * Part of the db4o replacement (see Db4oEmbedded): a query by class, and by field values through
 * descend("field").constrain(value).
 */
package com.db4o.query;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Query {
	private final ObjectContainer container;
	/** The field this query stands for, or null for the queried objects themselves. */
	private final String field;
	private final Query parent;
	private Class<?> type;
	private final List<Query> children = new ArrayList<Query>();
	private Object value;
	private boolean hasValue;

	public Query(ObjectContainer container, String field) {
		this(container, field, null);
	}

	private Query(ObjectContainer container, String field, Query parent) {
		this.container = container;
		this.field = field;
		this.parent = parent;
	}

	/** A class limits the result to its instances; any other value is matched by equals. */
	public Query constrain(Object constraint) {
		if (field == null && constraint instanceof Class) {
			type = (Class<?>) constraint;
		} else {
			value = constraint;
			hasValue = true;
		}
		return this;
	}

	public Query descend(String fieldName) {
		Query child = new Query(container, fieldName, this);
		children.add(child);
		return child;
	}

	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> execute() {
		Query root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		ObjectSet<T> result = new ObjectSet<T>();
		for (Object object : root.container.snapshot()) {
			if (root.matches(object)) {
				result.add((T) object);
			}
		}
		return result;
	}

	private boolean matches(Object object) {
		if (type != null && !type.isInstance(object)) {
			return false;
		}
		for (Query child : children) {
			Object fieldValue = readField(object, child.field);
			if (child.hasValue && (fieldValue == null ? child.value != null : !fieldValue.equals(child.value))) {
				return false;
			}
		}
		return true;
	}

	private static Object readField(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}
}
