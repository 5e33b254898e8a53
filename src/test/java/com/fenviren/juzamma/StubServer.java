/*
 * Starts the stub server as a python3 child process on a fixed local port, or reuses whatever
 * already answers there. start is synchronized and remembers the process, so it launches at most
 * once per JVM. A shutdown hook destroys the process.
 */
package com.fenviren.juzamma;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts stubs/server.py on localhost:8765 once per JVM, unless something already answers there.
 */
final class StubServer {
	static final int PORT = 8765;
	static final String URL = "http://localhost:" + PORT + "/";
	private static Process process;

	private StubServer() {
	}

	static synchronized void start() throws IOException, InterruptedException {
		if (answers()) return;
		if (process == null) {
			process = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(), String.valueOf(PORT))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		}
		// Polls at most 100 times 100 ms, ten seconds in all, before giving up.
		for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
		if (!answers()) throw new IOException("stub server did not start on port " + PORT);
	}

	private static boolean answers() {
		// A successful connect means something listens; the socket is closed at once.
		try (Socket socket = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
