package com.calnelor.android.pictorial;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** res/values/public.xml pins every built resource to the id the app's R.java gives it. */
public class ResourceIdsTest {

	@Test
	public void builtResourcesKeepTheIdsOfTheAppsR() throws Exception {
		int compared = 0;
		for (Class<?> built : com.handmark.pulltorefresh.library.R.class.getClasses()) {
			Class<?> app;
			try {
				app = Class.forName(R.class.getName() + "$" + built.getSimpleName());
			} catch (ClassNotFoundException e) {
				continue;
			}
			for (Field field : built.getFields()) {
				if (field.getType() != int.class) {
					continue;
				}
				try {
					assertEquals(built.getSimpleName() + "." + field.getName(), app.getField(field.getName()).getInt(null), field.getInt(null));
					compared++;
				} catch (NoSuchFieldException notInAppR) {
					// only the ids the app's R names are pinned
				}
			}
		}
		org.junit.Assert.assertTrue(compared > 0);
	}
}
