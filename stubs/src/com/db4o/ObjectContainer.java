/*
 * Part of the db4o replacement (see Db4oEmbedded): the open database file. Objects are held in
 * memory in storing order and kept by identity; commit and close write them all to the file with
 * Java serialization.
 */
package com.db4o;

import com.db4o.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ObjectContainer {
	private final File file;
	private final List<Object> objects = new ArrayList<Object>();
	private boolean closed;

	@SuppressWarnings("unchecked")
	ObjectContainer(String fileName) {
		file = new File(fileName);
		if (file.length() > 0) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					objects.addAll((List<Object>) in.readObject());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + file, e);
			}
		}
	}

	/** Adds the object, or keeps it as it is now when it is stored already. */
	public synchronized void store(Object object) {
		if (indexOf(object) < 0) {
			objects.add(object);
		}
	}

	public synchronized void delete(Object object) {
		int index = indexOf(object);
		if (index >= 0) {
			objects.remove(index);
		}
	}

	private int indexOf(Object object) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i) == object) {
				return i;
			}
		}
		return -1;
	}

	public Query query() {
		return new Query(this, null);
	}

	/** Every stored object of the class, in storing order. */
	public <T> ObjectSet<T> query(Class<T> type) {
		Query query = query();
		query.constrain(type);
		return query.execute();
	}

	/** A copy of the stored objects, for queries. */
	public synchronized List<Object> snapshot() {
		return new ArrayList<Object>(objects);
	}

	public synchronized void commit() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(new ArrayList<Object>(objects));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	public synchronized boolean close() {
		if (closed) {
			return false;
		}
		commit();
		closed = true;
		return true;
	}

	public ObjectContainer ext() {
		return this;
	}

	public synchronized boolean isClosed() {
		return closed;
	}
}
