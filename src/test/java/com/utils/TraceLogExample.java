/*
 * Runs TraceLog as a demo rather than a check: it records one event of each kind plus a caught and
 * an uncaught exception, optionally uploads history to a server named by a system property, then
 * stops logging and prints the log file and the files left beside it.
 */
package com.utils;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.utils.TraceLog.Action;
import com.utils.TraceLog.ActionLevel;

/**
 * Uses TraceLog as an app would, with Robolectric as the Android host:
 * mvn -q test -Dtest=TraceLogExample [-Dtracelog.url=http://127.0.0.1:PORT/upload]
 */
@RunWith(RobolectricTestRunner.class)
public class TraceLogExample {

	@Test
	public void run() throws Exception {
		// Sends Android log output to the console so TraceLog's printed lines show.
		ShadowLog.stream = System.out;
		TraceLog.setPrintLog(true);
		Application app = RuntimeEnvironment.getApplication();
		TraceLog.init(app, "example");

		TraceLog.trace(Action.NEW_PAGE, "", "MainActivity");
		TraceLog.trace(Action.CLICK, "", TraceLogTest.map("page", "Main", "button", "Login"));
		TraceLog.trace(Action.NET_SEND, "", TraceLogTest.map("data", "user=user1", "url", "/login"));
		TraceLog.trace(Action.NET_RESULT, "", TraceLogTest.map("data", "ok", "url", "/login"));
		TraceLog.trace(Action.CALL_WAP_JS, "token-1",
				TraceLogTest.map("interface", "SendTMobileSN", "params", "SN01"));
		TraceLog.trace(Action.DEVICE_BEHAVIOUR, "token-1", TraceLogTest.map("deviceType",
				"meter", "command", "read", "params", "ch1", "returnMes", "42"));
		TraceLog.trace(Action.LOGIN, ActionLevel.WARNING, "token-1", "user1");
		try {
			Integer.parseInt("not a number");
		} catch (NumberFormatException e) {
			TraceLog.trace(Action.EXCEPTION, ActionLevel.ERROR, "token-1", e);
		}
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("example crash");
		});
		// join makes the crash, handled by the process default handler, happen before the upload
		// and the file dump.
		crash.start();
		crash.join();

		// Without the property the example stays offline.
		String url = System.getProperty("tracelog.url");
		if (url == null) {
			System.out.println("No -Dtracelog.url given: upload skipped.");
		} else {
			TraceLog.setServiceUrl(url);
			TraceLog.uploadHistory(app);
			// onPostExecute runs on the main looper: idle it until the server has answered.
			TraceLogUploadTest.waitUntil(() -> !ShadowLog.getLogsForTag("uploadHistory").isEmpty());
		}
		// The pause gives earlier records time to reach the file; after setExit(true) new traces
		// are no longer written, as TraceLogExitTest checks.
		Thread.sleep(500);
		TraceLog.setExit(true);

		System.out.println("Log file " + TraceLog.logFile + ":");
		System.out.println(new String(Files.readAllBytes(TraceLog.logFile.toPath()), "UTF-8"));
		System.out.println("Left in " + TraceLog.logFile.getParent() + ":");
		for (File file : TraceLog.logFile.getParentFile().listFiles())
			System.out.println("  " + file.getName());
	}
}
