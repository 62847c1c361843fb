package com.calnelor.android.pictorial.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnelor.android.pictorial.bean.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites store over the db4o replacement: kept, found by id, deleted on commit, across reopening. */
@RunWith(RobolectricTestRunner.class)
public class NewsFavoritesDBTest {

	private static Data data(int id) {
		Data d = new Data();
		d.setId(id);
		d.setJson("{\"id\":" + id + "}");
		return d;
	}

	@Test
	public void storesFindsDeletesAndKeepsAcrossReopen() {
		NewsFavoritesDB db = NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication());
		db.insertData(data(1));
		db.insertData(data(2));
		db.insertData(data(3));
		db.deleteData(2);
		db.close();

		db = NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("{\"id\":1}", db.fetchDataById(1).getJson());
		assertNull(db.fetchDataById(2));
		assertEquals(3, db.fetchAllDatasDES().get(0).getId());
		assertEquals(1, db.fetchAllDatasASC().get(0).getId());

		// A deletion not committed is lost when the file is read again without closing.
		db.deleteData(1);
		assertNull(db.fetchDataById(1));
		assertEquals(2, com.db4o.Db4oEmbedded.openFile(com.db4o.Db4oEmbedded.newConfiguration(),
				RuntimeEnvironment.getApplication().getFilesDir() + "/favoritesDb4o").query(Data.class).size());
		db.commit();
		assertEquals(1, com.db4o.Db4oEmbedded.openFile(com.db4o.Db4oEmbedded.newConfiguration(),
				RuntimeEnvironment.getApplication().getFilesDir() + "/favoritesDb4o").query(Data.class).size());
	}
}
