package com.calnelor.android.pictorial;

import static org.junit.Assert.fail;

import android.content.Context;

import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.ReadAssetsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts stubs/server/server.py on the port of the app's setting (assets/server.txt) once per
 * test JVM, and collects the lines it prints, one per request.
 */
public final class StandInServer {
	private static final List<String> LINES = new ArrayList<String>();
	private static Process process;

	private StandInServer() {
	}

	public static synchronized void start(Context app) throws Exception {
		if (process != null && process.isAlive()) {
			return;
		}
		// The app's setting, which Url reads once MyApplication has started.
		int port = URI.create(ReadAssetsUtil.readLine(app, "server.txt")).getPort();
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port))
				.redirectErrorStream(true).start();
		final Process p = process;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (LINES) {
						LINES.add(line);
					}
				}
			} catch (Exception e) {
				// the server has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("stand-in server did not start: " + lines());
	}

	/** Swaps a part of the server's data set (PUT /data/key) for json; returns the part it held. */
	public static String swap(String key, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Url.SERVER + "/data/" + key).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.getOutputStream().write(json.getBytes("UTF-8"));
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request lines printed so far. */
	public static List<String> lines() {
		synchronized (LINES) {
			return new ArrayList<String>(LINES);
		}
	}

	/** Waits up to 10 s for a printed line containing all the given parts. */
	public static String await(String... parts) {
		for (int i = 0; i < 200; i++) {
			for (String line : lines()) {
				boolean all = true;
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					return line;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("no request with " + String.join(", ", parts) + " in " + lines());
		return null;
	}
}
