/*
 * Small working replacement for db4o's embedded object database (not served by any registry):
 * a container keeps Serializable objects in one file, finds them by class and field value,
 * deletes them, and writes them on commit and close.
 */
package com.db4o;

public class Db4oEmbedded {
	/** db4o's configuration; this replacement has no settings. */
	public static class EmbeddedConfiguration {
	}

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	public static ObjectContainer openFile(EmbeddedConfiguration config, String databaseFileName) {
		return new ObjectContainer(databaseFileName);
	}
}
