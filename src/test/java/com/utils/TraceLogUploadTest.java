/*
 * Tests uploadHistory against a local JDK HttpServer that keeps each post: a 200 answer deletes
 * older logs and all zips but keeps the current log, a 500 deletes only the zip, an unreadable log
 * stops the upload before sending, and no service URL sends nothing.
 */
package com.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.utils.TraceLog.Action;

@RunWith(RobolectricTestRunner.class)
public class TraceLogUploadTest {

	private HttpServer server;
	/** Each post's body (as ISO-8859-1 text, byte for byte) and Content-Type. */
	private final List<String[]> posts = new CopyOnWriteArrayList<String[]>();
	private File dir;

	@Before
	public void init() {
		TraceLog.init(RuntimeEnvironment.getApplication(), "sp1");
		dir = TraceLog.logFile.getParentFile();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void serve(int status) throws Exception {
		// Port 0 lets the OS pick a free port, which is then read back into the service URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(new String[] { new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1),
					exchange.getRequestHeaders().getFirst("Content-Type") });
			exchange.sendResponseHeaders(status, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		TraceLog.setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
	}

	/** Idles the main looper, where uploadHistory's onPostExecute runs, until done holds. */
	static void waitUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			// Under Robolectric the main looper runs only when the test thread idles it, so
			// results posted there from other threads wait for this call.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private File writeOlderLog(String name) throws Exception {
		File older = new File(dir, name);
		Files.write(older.toPath(), "old".getBytes());
		return older;
	}

	private int zipCount() {
		// The zip that uploadHistory builds in this folder must be gone once an upload ends,
		// whatever the answer.
		return dir.listFiles((d, name) -> name.endsWith(".zip")).length;
	}

	@Test
	public void uploadPostsFieldsAndLogsThenRemovesOlderLogsAndZips() throws Exception {
		serve(200);
		TraceLog.trace(Action.NEW_PAGE, "tok", "UploadPage");
		TraceLogTest.waitForRecord("00|0001|UploadPage|null|tok\r\n");
		// Named with 17 digits and .log like TraceLog's log files, so it counts as an older log.
		File older = writeOlderLog("20000101000000000null.log");
		Files.write(new File(dir, "stale.zip").toPath(), "zip".getBytes());

		TraceLog.uploadHistory(RuntimeEnvironment.getApplication());
		waitUntil(() -> !older.exists() && zipCount() == 0);
		assertTrue(TraceLog.logFile.exists());

		// Read as ISO-8859-1, one char per byte, so the zip part can be cut by string index and
		// turned back into the same bytes.
		String body = posts.get(0)[0];
		for (String field : new String[] { "userid", "phone_no", "os_descript", "os_version", "oem",
				"version_id", "version_name", "package_name", "app_name" })
			assertTrue(field, body.contains("name=\"" + field + "\"\r\n"));
		assertTrue(body.contains("name=\"package_name\"\r\n\r\n" + TraceLog.packageName + "\r\n"));
		String boundary = posts.get(0)[1].split("boundary=")[1];
		// The zip starts after the blank line ending the file part's headers; + 4 skips \r\n\r\n.
		int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"file\"; filename=\"")) + 4;
		// It ends before the CRLF and closing boundary written after the file bytes.
		byte[] zipped = body.substring(start, body.lastIndexOf("\r\n--" + boundary)).getBytes(ISO_8859_1);
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				entries.put(entry.getName(), new String(zip.readAllBytes(), "UTF-8"));
		}
		assertEquals("old", entries.get(older.getName()));
		// The current log is sent too; the | before 00 ends its 17-digit time.
		assertTrue(entries.get(TraceLog.logFile.getName()).contains("|00|0001|UploadPage|null|tok\r\n"));
	}

	@Test
	public void failedUploadDeletesOnlyTheZip() throws Exception {
		serve(500);
		File older = writeOlderLog("20000101000000001null.log");
		TraceLog.uploadHistory(RuntimeEnvironment.getApplication());
		// posts.size() == 1 shows the server was reached, not just that no zip is left yet.
		waitUntil(() -> posts.size() == 1 && zipCount() == 0);
		Thread.sleep(200);
		assertTrue(older.exists());
		assertTrue(TraceLog.logFile.exists());
	}

	@Test
	public void failedZipSendsNothingAndKeepsLogs() throws Exception {
		serve(200);
		File older = writeOlderLog("20000101000000002null.log");
		// A directory named like a log can't be read as a file, so building the zip fails.
		File unreadable = new File(dir, "folder.log");
		unreadable.mkdir();
		// The wait looks for uploadHistory's printed message, which needs print logging on.
		TraceLog.setPrintLog(true);
		TraceLog.uploadHistory(RuntimeEnvironment.getApplication());
		waitUntil(() -> ShadowLog.getLogsForTag("uploadHistory").stream()
				.anyMatch(log -> log.msg.equals("read Log err")));
		TraceLog.setPrintLog(false);
		unreadable.delete();
		assertTrue(posts.isEmpty());
		assertTrue(older.exists());
		assertEquals(0, zipCount());
	}

	@Test
	public void noServerAddressSendsNothing() throws Exception {
		TraceLog.setServiceUrl(null);
		TraceLog.uploadHistory(RuntimeEnvironment.getApplication());
		// Waits, then runs any main-looper task, so an upload that had started would have logged
		// fileName: by the check.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("TraceLog").stream()
				.noneMatch(log -> log.msg.startsWith("fileName:")));
	}
}
