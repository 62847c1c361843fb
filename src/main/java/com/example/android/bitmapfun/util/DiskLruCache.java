package com.example.android.bitmapfun.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache of files in one directory. Value i of an entry is the file "key.i"; an edit
 * writes "key.i.tmp" and commit renames it, so readers never see half-written values. When the
 * total size passes maxSize the least recently used entries are removed.
 */
public final class DiskLruCache {
	private final File directory;
	private final int valueCount;
	private final long maxSize;
	private long size;
	private boolean closed;
	/** Entry key to total byte size, in access order. */
	private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
	private final Map<String, Editor> editors = new HashMap<String, Editor>();

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		this.directory = directory;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		directory.mkdirs();
		if (!directory.isDirectory()) {
			throw new IOException("not a directory: " + directory);
		}
		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		File[] files = directory.listFiles();
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".tmp")) {
				file.delete();
			} else if (name.endsWith(".0")) {
				String key = name.substring(0, name.length() - 2);
				long length = cache.entryLength(key);
				cache.entries.put(key, length);
				cache.size += length;
			}
		}
		return cache;
	}

	private File valueFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	private long entryLength(String key) {
		long length = 0;
		for (int i = 0; i < valueCount; i++) {
			length += valueFile(key, i).length();
		}
		return length;
	}

	/** The entry's values, or null when it is missing or not yet committed. */
	public synchronized Snapshot get(String key) throws IOException {
		checkNotClosed();
		if (entries.get(key) == null) {
			return null;
		}
		InputStream[] ins = new InputStream[valueCount];
		try {
			for (int i = 0; i < valueCount; i++) {
				ins[i] = new FileInputStream(valueFile(key, i));
			}
		} catch (FileNotFoundException e) {
			return null;
		}
		return new Snapshot(ins);
	}

	/** An editor for the entry, or null while another edit of it is in progress. */
	public synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		if (editors.containsKey(key)) {
			return null;
		}
		Editor editor = new Editor(key);
		editors.put(key, editor);
		return editor;
	}

	/** The edit of the entry in progress, or null when there is none. */
	public synchronized Editor getEdit(String key) {
		return editors.get(key);
	}

	private synchronized void completeEdit(Editor editor, boolean success) {
		editors.remove(editor.key);
		for (int i = 0; i < valueCount; i++) {
			File tmp = new File(directory, editor.key + "." + i + ".tmp");
			if (success && tmp.exists()) {
				File target = valueFile(editor.key, i);
				target.delete();
				tmp.renameTo(target);
			} else {
				tmp.delete();
			}
		}
		if (success && valueFile(editor.key, 0).exists()) {
			Long old = entries.remove(editor.key);
			long length = entryLength(editor.key);
			size += length - (old == null ? 0 : old);
			entries.put(editor.key, length);
			trimToSize();
		}
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			for (int i = 0; i < valueCount; i++) {
				valueFile(eldest.getKey(), i).delete();
			}
			size -= eldest.getValue();
			it.remove();
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	private void checkNotClosed() throws IOException {
		if (closed) {
			throw new IOException("cache is closed");
		}
	}

	/** Values are written straight to files, so there is nothing buffered to flush. */
	public synchronized void flush() throws IOException {
		checkNotClosed();
	}

	public synchronized void close() throws IOException {
		closed = true;
	}

	/** Closes the cache and deletes every file in its directory. */
	public synchronized void delete() throws IOException {
		close();
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		entries.clear();
		size = 0;
	}

	public final class Snapshot {
		private final InputStream[] ins;

		private Snapshot(InputStream[] ins) {
			this.ins = ins;
		}

		public InputStream getInputStream(int index) {
			return ins[index];
		}
	}

	public final class Editor {
		private final String key;

		private Editor(String key) {
			this.key = key;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
		}

		public void commit() throws IOException {
			completeEdit(this, true);
		}

		public void abort() throws IOException {
			completeEdit(this, false);
		}
	}
}
