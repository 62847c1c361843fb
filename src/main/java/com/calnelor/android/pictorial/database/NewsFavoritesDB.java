/*
 * Keeps favorite Data objects in an embedded db4o file under the app's files directory, through
 * one shared instance. getInstance creates that instance on its first call and, on later calls,
 * reopens the container if close() nulled it or it was closed elsewhere, so callers should fetch
 * the instance again after close(). The insert methods store and commit at once. Reads query by
 * class or by the id field, and the descending list is the ascending result reversed.
 */
package com.calnelor.android.pictorial.database;

import android.content.Context;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;
import com.calnelor.android.pictorial.bean.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsFavoritesDB {
	private ObjectContainer db;
	private Context mContext;
	private String dbPath;
	private static NewsFavoritesDB instance;

	private static final String DB_NAME = "/favoritesDb4o";

	/**
	 * Synchronized on the class, so two threads cannot both create the instance or both reopen the
	 * file.
	 */
	public static synchronized NewsFavoritesDB getInstance(Context context) {
		if (instance == null) {
			if (instance == null) {
				instance = new NewsFavoritesDB(context);
			}
		} else {
			if (instance.db == null || instance.db.ext().isClosed()) {
				instance.db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), instance.getDBPath());
			}
		}

		return instance;
	}

	private NewsFavoritesDB(Context context) {
		// Holding the application context lets the long-lived singleton keep it for the app's
		// whole lifetime.
		this.mContext = context.getApplicationContext();
		db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), getDBPath());
	}

	public synchronized void insertData(Data data) {
		if (null != db) {
			db.store(data);
			commit();
		}
	}

	public synchronized void insertChannelDatas(HashMap<String, ArrayList<Data>> channelDataMaps) {
		if (null != db) {
			db.store(channelDataMaps);
			commit();
		}
	}

	public synchronized void insertChannelImgUrl(HashMap<String, ArrayList<String>> channelImgUrlMaps) {
		if (null != db) {
			fetchDataUrl();
			db.store(channelImgUrlMaps);
			db.commit();
		}
	}

	private synchronized void fetchDataUrl() {
		Query dbQuery = db.query();
		dbQuery.constrain(Data.class);
	}

	public synchronized ArrayList<String> fetchLocalCachImgUrl(String channelKey) {
		return null;
	}

	public synchronized void deleteLocalCachImgUrl() {
		Query dbQuery = db.query();
	}

	/**
	 * Matches on the stored field named id; if several objects share an id, only the first in the
	 * result is returned, and null if none match.
	 */
	public synchronized Data fetchDataById(int id) {
		Query dbQuery = db.query();
		dbQuery.constrain(Data.class);
		dbQuery.descend("id").constrain(id);
		ObjectSet<Data> result = dbQuery.execute();
		return result.hasNext() ? result.next() : null;
	}

	/**
	 * Unlike the insert methods, this does not call commit() after the delete.
	 */
	public synchronized void deleteData(int id) {
		Data data = fetchDataById(id);
		if (null != data) {
			db.delete(data);
		}
	}

	/**
	 * The list keeps the order in which db4o's class query returns the objects.
	 */
	public synchronized ArrayList<Data> fetchAllDatasASC() {
		List<Data> datas = db.query(Data.class);
		return new ArrayList<Data>(datas);
	}

	public synchronized ArrayList<Data> fetchAllDatasDES() {
		ArrayList<Data> orderDes = new ArrayList<Data>();
		ArrayList<Data> orderAsc = fetchAllDatasASC();
		// Walks backwards by index, e.g. a size of 3 copies elements 2, 1, 0.
		for (int i = orderAsc.size(); i > 0; i--) {
			orderDes.add(orderAsc.get(i - 1));
		}
		return orderDes;
	}

	public synchronized void commit() {
		if (db != null) {
			db.commit();
		}
	}

	public synchronized void close() {
		if (db != null) {
			db.close();
			// Nulling db is what lets getInstance see the container as gone and open the file
			// again.
			db = null;
		}
	}

	/**
	 * Built once and reused; DB_NAME already starts with a slash, so it is appended directly to
	 * the files directory path.
	 */
	private String getDBPath() {
		if (dbPath == null) {
			dbPath = new StringBuilder(mContext.getFilesDir().getAbsolutePath()).append(DB_NAME).toString();
		}
		return dbPath;
	}
}
