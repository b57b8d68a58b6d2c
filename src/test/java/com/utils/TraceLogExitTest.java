/*
 * Checks that after setExit(true) later traces never reach the log file, first waiting for an
 * earlier record so the file is known to be written.
 */
package com.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.utils.TraceLog.Action;

@RunWith(RobolectricTestRunner.class)
public class TraceLogExitTest {

	@Test
	public void traceAfterExitDoesNotReachFile() throws Exception {
		TraceLog.init(RuntimeEnvironment.getApplication(), "sp1");
		TraceLog.trace(Action.NEW_PAGE, "", "BeforeExit");
		TraceLogTest.waitForRecord("00|0001|BeforeExit|null|");
		Thread.sleep(100);
		TraceLog.setExit(true);
		TraceLog.trace(Action.NEW_PAGE, "", "AfterExit");
		// Gives a late write time to appear before the check.
		Thread.sleep(500);
		assertFalse(TraceLogTest.readLog().contains("AfterExit"));
	}
}
