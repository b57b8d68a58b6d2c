/*
 * Checks TraceLog's record lines: the environment record from init, each Action's field layout,
 * order within a burst, and an uncaught exception both recorded and passed on. Records can reach
 * the file after trace returns, so every check polls through waitForRecord.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.utils.TraceLog.Action;
import com.utils.TraceLog.ActionLevel;

@RunWith(RobolectricTestRunner.class)
public class TraceLogTest {

	/** What reaches the handler that was in place before init. */
	static final List<Throwable> kept = new CopyOnWriteArrayList<Throwable>();
	/** The external cache dir of the app that init ran in. */
	static File cacheDir;

	@Before
	public void init() {
		// Done only while no init has set logFile, so this collector is the default handler in
		// place before TraceLog first takes over uncaught exceptions.
		if (TraceLog.logFile == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> kept.add(ex));
			cacheDir = RuntimeEnvironment.getApplication().getExternalCacheDir();
		}
		TraceLog.init(RuntimeEnvironment.getApplication(), "sp1");
	}

	static String readLog() throws Exception {
		return new String(Files.readAllBytes(TraceLog.logFile.toPath()), "UTF-8");
	}

	/** Waits until the log file holds a line that is a 17-digit time, "|", then rest. */
	static String waitForRecord(String rest) throws Exception {
		// (?m) lets ^ match at each line start and rest is quoted, so a rest of 00|0001|X| matches
		// a line of 17 digits followed by |00|0001|X| literally.
		Pattern record = Pattern.compile("(?m)^\\d{17}\\|" + Pattern.quote(rest));
		// About five seconds of polling, 100 reads 50 ms apart, before failing with the whole log.
		for (int i = 0; i < 100; i++) {
			String log = readLog();
			if (record.matcher(log).find())
				return log;
			Thread.sleep(50);
		}
		fail("no record " + rest + " in:\n" + readLog());
		return null;
	}

	static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	@Test
	public void initWritesEnvRecordInCacheDir() throws Exception {
		assertEquals(cacheDir.getAbsolutePath(), TraceLog.logFile.getParent());
		// Action 0000 is the environment record, with the sp1 passed to init between package name
		// and version code.
		waitForRecord("00|0000|" + TraceLog.appName + "|" + TraceLog.packageName + "|sp1|"
				+ TraceLog.versionCode + "|" + TraceLog.versionName + "|" + TraceLog.IMEI + "|"
				+ TraceLog.IMSI + "|" + TraceLog.OSVER + "|" + TraceLog.OSDESCRIPT + "|"
				+ TraceLog.OEM + "|00000000000|\r\n");
	}

	@Test
	public void traceWritesEachKindOfRecord() throws Exception {
		TraceLog.trace(Action.CLICK, "tok", map("page", "Home", "button", "OK"));
		TraceLog.trace(Action.NET_SEND, "tok", map("data", "a=1", "url", "http://host/api"));
		TraceLog.trace(Action.NEW_PAGE, "tok", "MainPage");
		TraceLog.trace(Action.EXCEPTION, "tok", new IllegalStateException("boom"));
		TraceLog.trace(Action.CALL_WAP_JS, "tok", map("interface", "SendSN", "params", "SN1"));
		TraceLog.trace(Action.DEVICE_BEHAVIOUR, "tok",
				map("deviceType", "meter", "command", "read", "params", "p", "returnMes", "ok"));
		TraceLog.trace(Action.LOGIN, ActionLevel.WARNING, "tok", "user1");

		// Level 00 is used when no ActionLevel is passed, and fields come in a fixed order, not
		// the map's: CLICK gives page, then button.
		waitForRecord("00|0002|Home|OK|tok\r\n");
		waitForRecord("00|0003|a=1|http://host/api|tok\r\n");
		waitForRecord("00|0001|MainPage|null|tok\r\n");
		// The exception record names the message and the method that built the exception, tab
		// separated; the line number is not checked.
		waitForRecord("00|0006|Message:boom\tCLASS:com.utils.TraceLogTest\t METHOD:"
				+ "traceWritesEachKindOfRecord\t LINE:");
		waitForRecord("00|0007|SendSN|SN1|tok\r\n");
		waitForRecord("00|0008|meter|read|p|ok|tok\r\n");
		waitForRecord("01|0009|user1|tok\r\n");
	}

	@Test
	public void traceKeepsEveryRecordOfOneMillisecond() throws Exception {
		for (int i = 0; i < 50; i++)
			TraceLog.trace(Action.CLICK, "", map("page", "Burst", "button", "b" + i));
		String log = null;
		for (int i = 0; i < 50; i++)
			log = waitForRecord("00|0002|Burst|b" + i + "|\r\n");
		// indexOf finds the first match, and the trailing | keeps b1 from matching inside b10.
		for (int i = 1; i < 50; i++)
			assertTrue("b" + i + " in time order",
					log.indexOf("|b" + (i - 1) + "|") < log.indexOf("|b" + i + "|"));
	}

	@Test
	public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalArgumentException("crash");
		});
		thread.start();
		thread.join();
		// Level 03 comes from CrashHandler's GRAVE_ERROR; kept must then hold this one exception,
		// showing the earlier handler got it once.
		waitForRecord("03|0006|Message:crash\t");
		assertEquals(1, kept.size());
		assertEquals("crash", kept.get(0).getMessage());
	}
}
