/*
 * Records each uncaught exception through TraceLog as a grave error, then hands it to the default
 * handler that was in place when init ran.
 */
package com.utils;

import android.content.Context;

import com.utils.TraceLog.Action;
import com.utils.TraceLog.ActionLevel;

/**
 * 未捕获异常处理：记录异常日志后交给原有的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context ctx) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		TraceLog.trace(Action.EXCEPTION, ActionLevel.GRAVE_ERROR, "", ex);
		// Null when there was no default handler before init; the crash is then only recorded.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
