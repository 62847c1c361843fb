/*
 * Reads and writes whole texts as UTF-8 through streams, sharing one buffered copy loop.
 */
package com.calnelor.android.pictorial.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	/** Reads the whole stream as UTF-8 and closes it. */
	public static String loadStringFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			copyStream(is, os);
		} finally {
			is.close();
		}
		return os.toString("UTF-8");
	}

	/** Writes text as UTF-8 to the file, creating its folder. */
	public static void saveStringToFile(String text, String filePath) throws FileNotFoundException, IOException {
		File file = new File(filePath);
		// filePath needs a parent folder; if mkdirs cannot create it, the FileOutputStream below
		// throws FileNotFoundException.
		file.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(text.getBytes("UTF-8"));
		} finally {
			os.close();
		}
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 8 KB chunks until read returns -1, then flushes. Neither stream is closed, so
		// the callers own them.
		byte[] buffer = new byte[8 * 1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		os.flush();
	}
}
