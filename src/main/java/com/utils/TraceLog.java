/*
 * Collects trace records in a process-wide queue and writes them on a background task to a new
 * .log file for each run, and can zip and upload the log files to a server. trace() builds a
 * pipe-separated line from a timestamp, zero-padded level and action codes, an action-specific
 * payload and a token. It stores the line in a sorted map keyed by a sequence number and wakes the
 * writer through LOCK. init() must run first: it captures app and device details as the first
 * record, opens the log file and starts LogTask. setExit(true) ends the writer, which then flushes
 * and closes the stream.
 */
package com.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;

/**
 * 日志记录类
 * 
 * 使用方法： 1、启动时调用 TraceLog.init(ctx, sp) 2、退出时调用 TraceLog.setExit(true)
 */
public class TraceLog {

	/**
	 * 日志分隔符
	 */
	public static final String DEPART = "|";

	/**
	 * 日志级别
	 */
	public static final class ActionLevel {
		/**
		 * 数据长度
		 */
		public static final int LENGTH = 2;
		/**
		 * 普通的
		 */
		public static final int ORDINARY = 0;
		/**
		 * 警告
		 */
		public static final int WARNING = 1;
		/**
		 * 错误
		 */
		public static final int ERROR = 2;
		/**
		 * 严重错误
		 */
		public static final int GRAVE_ERROR = 3;
	}

	/**
	 * 操作标识
	 */
	public static final class Action {
		/**
		 * 数据长度
		 */
		public static final int LENGTH = 4;

		/**
		 * 记录当前环境
		 */
		public static final int ENV = 0;

		/**
		 * 打开新页面 记录所要显示的页面
		 */
		public static final int NEW_PAGE = 1;

		/**
		 * 记录点击事件 点击的页面、按钮
		 */
		public static final int CLICK = 2;

		/**
		 * 记录发送的网络请求
		 */
		public static final int NET_SEND = 3;

		/**
		 * 记录网络请求结果
		 */
		public static final int NET_RESULT = 4;

		/**
		 * 记录网络请求异常
		 */
		public static final int NET_ERROR = 5;

		/**
		 * 记录异常
		 */
		public static final int EXCEPTION = 6;

		/**
		 * 记录JS桥调用事件
		 */
		public static final int CALL_WAP_JS = 7;

		/**
		 * 记录设备执行动作
		 */
		public static final int DEVICE_BEHAVIOUR = 8;

		/**
		 * 记录用户登录事件
		 */
		public static final int LOGIN = 9;
	}

	/**
	 * Filled by getEnv() during init(); uploadHistory() sends several of them as request fields
	 * and uses IMEI in file names.
	 */
	public static String appName = null;
	public static String packageName = null;
	public static String sp = null;
	public static int versionCode = 0;
	public static String versionName = null;
	public static String IMEI = null;
	public static String IMSI = null;
	public static String OSVER = null;
	public static String OSDESCRIPT = null;
	public static String OEM = null;
	private static String ENV = null;

	/**
	 * 控制是否打印日志
	 */
	static boolean isPrintLog = false;

	/**
	 * Volatile because LogTask reads it on a worker thread while setExit() writes it from the
	 * caller's thread.
	 */
	private static volatile boolean isExit = false;
	/**
	 * Set only from the result of initLogFile(), so a failed file open lets a later init() call
	 * try again.
	 */
	private static boolean isCurrentLogInit = false;

	private static final String FILE_SUFFIX = ".log";

	/**
	 * Set by uploadHistory() on its background thread and read again by the deletion thread after
	 * a successful upload.
	 */
	static Map<String, File> historyLogs = null;

	// 当前日志文件
	static File logFile = null;
	/**
	 * Opened once in initLogFile() and written only by LogTask, which also closes it on exit.
	 */
	private static FileOutputStream filestream = null;
	/**
	 * Gives a 17-character, sortable timestamp, used for log lines and for log and zip file names.
	 */
	private static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";
	/**
	 * Monitor shared by trace(), setExit() and LogTask: the first two notify, the writer waits
	 * when the queue is empty.
	 */
	private static final Object LOCK = new Object();
	/**
	 * 默认手机号
	 */
	private static final String PHONENUM = "00000000000";

	public static final String PHONE_NO = "phone_no";

	public static final String USER_ID = "userid";
	/**
	 * 日志队列 记录日志
	 */
	private static ConcurrentSkipListMap<Long, String> logs =
			new ConcurrentSkipListMap<Long, String>();
	/** 日志队列键的序号，使同一毫秒的日志不互相覆盖且按记录顺序排列 */
	private static final AtomicLong LOG_SEQ = new AtomicLong();

	/**
	 * 用户ID
	 */
	static String userId = "";

	/**
	 * 手机号
	 */
	static String phoneNo = "";

	/** 日志缓存目录 **/
	private static File cacheDir;
	/**
	 * 日志上传服务地址
	 */
	static String serviceUrl;

	/**
	 * The ENV record is queued before the log file exists; it stays in the queue until the writer
	 * finds the file ready.
	 */
	public static void init(Context ctx, String sp) {
		if (isCurrentLogInit)
			return;
		CrashHandler.getInstance().init(ctx);
		ENV = getEnv(ctx, sp);
		Log.e("init", ENV);
		try {
			TraceLog.trace(Action.ENV, "", ENV);
		} catch (Exception e) {
			e.printStackTrace();
		}
		isCurrentLogInit = initLogFile(ctx);
		// Runs on the shared thread pool so the blocking writer loop does not hold up other
		// AsyncTasks on the serial executor.
		new LogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void setServiceUrl(String url) {
		serviceUrl = url;
	}

	/**
	 * The flag is set before notifying, so a writer woken by this call sees isExit and leaves its
	 * loop.
	 */
	public static void setExit(boolean isExit) {
		TraceLog.isExit = isExit;
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * 设置是否在控制台打印日志
	 * 
	 * @param isPrintLog
	 */
	public static void setPrintLog(boolean isPrintLog) {
		TraceLog.isPrintLog = isPrintLog;
	}

	public static void setSp(String sp) {
		TraceLog.sp = sp;
	}

	public static boolean isPrintLog() {
		return isPrintLog;
	}

	/**
	 * 上传历史日志
	 * 
	 * @param ctx
	 */
	public static void uploadHistory(final Context ctx) {
		// Needs setServiceUrl() and a successful init(), since cacheDir is only assigned in
		// initLogFile().
		if (TextUtils.isEmpty(serviceUrl) || cacheDir == null) {
			return;
		}

		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected Object[] doInBackground(Void... params) {
				// Every .log in the cache folder is collected, including the file the writer is
				// still appending to.
				historyLogs = getLogFiles(ctx);
				if (historyLogs != null) {
					RequestParams requestParams = new RequestParams();
					// The zip is placed beside the current log, named timestamp plus IMEI plus
					// ".zip".
					File zipFile = new File(logFile.getParentFile()
							.getAbsolutePath()
							+ File.separatorChar
							+ getDateTime(DATE_FORMAT) + IMEI + ".zip");
					try {
						ZipUtils.zipFiles(historyLogs, zipFile);

						requestParams.put(USER_ID, userId);
						requestParams.put(PHONE_NO, phoneNo);
						requestParams.put("os_descript", OSDESCRIPT);
						requestParams.put("os_version", OSVER);
						requestParams.put("oem", OEM);
						requestParams.put("version_id",
								String.valueOf(versionCode));
						requestParams.put("version_name", versionName);
						requestParams.put("package_name", packageName);
						requestParams.put("app_name", appName);
						requestParams.put("file", zipFile);
					} catch (IOException e) {
						e.printStackTrace();
						zipFile.delete();
						return null;
					}
					// Index 0 is the request and index 1 the zip; requestLogServer() reads them
					// back by these positions.
					return new Object[] { requestParams, zipFile };
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// A null result means there were no log files or zipping failed; nothing is posted
				// then.
				if (result != null && result.length > 0) {
					requestLogServer(result);
				} else {
					if (isPrintLog)
						Log.i("uploadHistory", "read Log err");
				}
			}

			/**
			 * 将日志上传服务器
			 * 
			 * @param result
			 */
			private void requestLogServer(Object[] result) {
				// The zip is kept until the post ends: it is deleted on failure, and on success by
				// removeLogs().
				final File zipFile = (File) result[1];
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(serviceUrl, (RequestParams) result[0],
						new AsyncHttpResponseHandler() {
							@Override
							protected void onFailure(Throwable throwable,
									String errorMsg) {
								super.onFailure(throwable, errorMsg);
								zipFile.delete();
								Log.e("uploadHistory", "日志上传失败");
							}

							@Override
							protected void onSuccess(int statusCode,
									Header[] headers, byte[] response, long lastModified) {
								super.onSuccess(statusCode, headers, response,
										lastModified);
								Log.e("uploadHistory", "日志上传成功"
										+ new String(response));
								removeLogs();
							}

							private void removeLogs() {
								zipFile.delete();
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Deletion runs on its own thread so file I/O stays off
										// the main thread where the success callback arrives.
										Iterator<Map.Entry<String, File>> entries = historyLogs
												.entrySet().iterator();
										while (entries.hasNext()) {
											Map.Entry<String, File> entry = entries
													.next();

											// 保留当前正在写入的日志文件
											if (entry
													.getKey()
													.equals(logFile.getName()))
												continue;
											Log.e("removeLogs", entry.getKey());
											entry.getValue().delete();
										}
										// Afterwards every .zip in the log folder is deleted, not
										// only the one just uploaded.
										clearZipFile();
									}
								}).start();
							}
						});
			}
		}.execute();
	}

	/**
	 * 生成当前环境信息
	 */
	private static String getEnv(Context ctx, String sp) {

		// Builds the ENV line as eleven pipe-separated fields: app name, package, sp, version
		// code, version name, IMEI, IMSI, OS release, model, manufacturer and the PHONENUM
		// default; it also fills the matching static fields.
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		appName = appInfo.loadLabel(ctx.getPackageManager()).toString();
		packageName = appInfo.packageName;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					packageName, 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		IMSI = tm.getSimSerialNumber();
		OSVER = Build.VERSION.RELEASE;
		OSDESCRIPT = Build.MODEL;
		OEM = Build.MANUFACTURER;

		StringBuffer sbf = new StringBuffer();
		sbf.append(appName + DEPART);
		sbf.append(packageName + DEPART);
		sbf.append(sp + DEPART);
		sbf.append(versionCode + DEPART);
		sbf.append(versionName + DEPART);
		sbf.append(IMEI + DEPART);
		sbf.append(IMSI + DEPART);
		sbf.append(OSVER + DEPART);
		sbf.append(OSDESCRIPT + DEPART);
		sbf.append(OEM + DEPART);
		sbf.append(PHONENUM);

		return sbf.toString();

	}

	/**
	 * 前补0到指定长度
	 */
	private static String matchLen(int number, int ratedLen) {
		// Pads on the left only: matchLen(7, 4) gives "0007", while matchLen(12345, 4) returns
		// "12345" unchanged.
		String padded = String.valueOf(number);
		while (padded.length() < ratedLen) {
			padded = "0" + padded;
		}
		return padded;
	}

	/**
	 * 初始化日志
	 * 
	 * @return 返回初始化结果 初始化成功返回true，初始化失败返回false
	 */
	private static boolean initLogFile(Context ctx) {

		try {
			// Falls back to internal storage when external cache is unavailable; uploads and zip
			// cleanup later use this same folder.
			cacheDir = ctx.getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = ctx.getFilesDir();
			}

			String rootPath = cacheDir.getAbsolutePath();
			// A timestamped name gives each run its own file, so earlier runs remain as history
			// for uploadHistory().
			String logfilename = getDateTime(DATE_FORMAT) + IMEI + FILE_SUFFIX;
			logFile = new File(rootPath + File.separatorChar + logfilename);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			filestream = new FileOutputStream(logFile);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 获取所有的日志文件
	 * 
	 * @return 没有日志文件时返回null
	 */
	static Map<String, File> getLogFiles(Context ctx) {

		Map<String, File> files = null;
		// Only names ending in ".log" are accepted, so zips in the same folder are excluded.
		File[] fileList = cacheDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(FILE_SUFFIX)) {
					return true;
				}
				return false;
			}
		});

		// The map is created only when a file is found, so an empty folder yields null and the
		// upload is skipped.
		if (fileList.length > 0)
			files = new HashMap<String, File>();
		for (File file : fileList) {
			Log.e("TraceLog", "fileName:" + file.getName());
			files.put(file.getName(), file);
		}
		return files;
	}

	static void clearZipFile() {
		// Resolves to the folder holding the current log file, which is the same folder as
		// cacheDir.
		String path = File.separatorChar
				+ logFile.getParentFile().getAbsolutePath();
		File file = new File(path);
		File[] array = file.listFiles();

		for (int i = 0; i < array.length; i++) {
			if (array[i].toString().endsWith(".zip")) {

				Log.e("TraceLog", "zipName:" + array[i].getName());
				array[i].delete();
			}
		}
	}

	/**
	 * 记录日志
	 * 
	 * @param action
	 *            日志类型
	 * @param token
	 *            登陆返回的KEY
	 * @param obj
	 *            需要记录的对象
	 */
	public static void trace(int action, String token, Object obj) {

		// When no formatter applies, or it returns an empty string, the object's own toString() is
		// used.
		String logstr = switchLogStr(action, obj);
		if (TextUtils.isEmpty(logstr) && obj != null) {
			logstr = obj.toString();
		}

		String timestamp = getDateTime(DATE_FORMAT);
		// Example: trace(Action.CLICK, "t", {page=A, button=B}) gives timestamp +
		// "|00|0002|A|B|t\r\n"; this overload always records level ORDINARY.
		logstr = timestamp + DEPART
				+ matchLen(ActionLevel.ORDINARY, ActionLevel.LENGTH) + DEPART
				+ matchLen(action, Action.LENGTH) + DEPART + logstr + DEPART
				+ token + "\r\n";
		// Entries are keyed by a sequence number, so no two calls share a key and the sorted
		// table hands them to the writer in the order they were traced.
		logs.put(LOG_SEQ.incrementAndGet(), logstr);
		if (isPrintLog)
			Log.e("TraceLog", logstr);
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * 记录日志
	 * 
	 * @param action
	 *            日志类型
	 * @param level
	 *            日志级别 ActionLevel类中相应的常量
	 * @param token
	 *            登陆返回的KEY
	 * @param obj
	 *            需要记录的对象
	 */
	public static void trace(int action, int level, String token, Object obj) {
		String logstr = switchLogStr(action, obj);
		if (TextUtils.isEmpty(logstr) && obj != null) {
			logstr = obj.toString();
		}

		String timestamp = getDateTime(DATE_FORMAT);
		// Same layout as the other overload but with the caller's level, so level 2 writes "02" in
		// the second field.
		logstr = timestamp + DEPART + matchLen(level, ActionLevel.LENGTH)
				+ DEPART + matchLen(action, Action.LENGTH) + DEPART + logstr
				+ DEPART + token + "\r\n";
		if (isPrintLog)
			Log.e("TraceLog", logstr);
		logs.put(LOG_SEQ.incrementAndGet(), logstr);
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * 根据类型调用不同的方法进行字符串拼接
	 */
	private static String switchLogStr(int action, Object obj) {
		String logstr = null;

		// Each formatter runs only when obj has the expected type; otherwise null is returned and
		// trace() falls back to toString().
		switch (action) {
		case Action.CLICK:
			if (obj instanceof Map<?, ?>) {
				logstr = getClickBtnLog((Map<?, ?>) obj);
			}
			break;
		case Action.NET_SEND:
		case Action.NET_RESULT:
		case Action.NET_ERROR:
			if (obj instanceof Map<?, ?>) {
				logstr = getNetLog((Map<?, ?>) obj);
			}
			break;
		case Action.NEW_PAGE:
			// Concatenating null appends the text "null" as the second field after the page name.
			logstr = obj.toString() + DEPART + null;
			break;
		case Action.EXCEPTION:
			if (obj instanceof Exception) {
				logstr = getExceptionLog((Exception) obj);
			}
			break;
		case Action.CALL_WAP_JS:
			if (obj instanceof Map<?, ?>) {
				logstr = getWapJsLog((Map<?, ?>) obj);
			}
			break;
		// With no break this case falls into default, which only breaks, so the result is the
		// same.
		case Action.DEVICE_BEHAVIOUR:
			if (obj instanceof Map<?, ?>) {
				logstr = getDeviceBehaviourLog((Map<?, ?>) obj);
			}
		default:
			break;
		}

		return logstr;
	}

	/**
	 * 记录exception
	 */
	private static String getExceptionLog(Exception e) {

		// Starts from the top frame and replaces it with the first frame whose class name begins
		// with packageName.
		StackTraceElement[] stackTraces = e.getStackTrace();

		StackTraceElement ste = stackTraces[0];

		for (StackTraceElement s : stackTraces) {
			if (s.getClassName().startsWith(packageName)) {
				// 优先取本程序包内的堆栈位置
				ste = s;
				break;
			}
		}

		StringBuilder sb = new StringBuilder();
		// Produces "Message:m\tCLASS:c\t METHOD:f\t LINE:n", one tab-separated field inside the
		// pipe-separated line.
		sb.append("Message:" + e.getMessage());
		sb.append('\t');

		sb.append("CLASS:");
		sb.append(ste.getClassName());
		sb.append('\t');
		sb.append(" METHOD:");
		sb.append(ste.getMethodName());
		sb.append('\t');

		sb.append(" LINE:");
		sb.append(ste.getLineNumber());
		return sb.toString();
	}

	/**
	 * {data, url}
	 */
	private static String getNetLog(Map<?, ?> map) {
		// Missing keys become the text "null"; values must be Strings or the cast throws.
		return (String) map.get("data") + DEPART + (String) map.get("url");
	}

	/**
	 * {page=定位, button=蓝牙仪器} {page, button}
	 */
	private static String getClickBtnLog(Map<?, ?> map) {

		Log.e("click", "map:" + map.toString());
		return (String) map.get("page") + DEPART + (String) map.get("button");
	}

	/**
	 * {interface=SendTMobileSN, params=SNSN}
	 */
	private static String getWapJsLog(Map<?, ?> map) {
		return (String) map.get("interface") + DEPART
				+ (String) map.get("params");
	}

	/**
	 * {deviceType, command, params, returnMes}
	 */
	private static String getDeviceBehaviourLog(Map<?, ?> map) {
		return (String) map.get("deviceType") + DEPART
				+ (String) map.get("command") + DEPART
				+ (String) map.get("params") + DEPART
				+ (String) map.get("returnMes");
	}

	/**
	 * Writer loop: sleeps on LOCK while the queue is empty, otherwise drains a snapshot of keys in
	 * ascending order.
	 */
	static class LogTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			String logstr = null;
			while (!isExit) {

				// The checks are repeated under LOCK, so a trace() or setExit() between the first
				// check and wait() is not missed.
				if (logs.isEmpty()) {
					synchronized (LOCK) {
						try {
							if (logs.isEmpty() && !isExit)
								LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}

				// Taking a snapshot lets trace() keep adding; new entries are picked up on the
				// next pass of the outer loop.
				Object[] keyArray = logs.keySet().toArray();
				for (Object key : keyArray) {
					// Each stored line already ends in "\r\n", so an extra '\n' is added to every
					// line in the file.
					logstr = logs.get(key) + '\n';
					// While the file is not ready the entry is left in the queue rather than
					// dropped.
					if (!isCurrentLogInit || logFile == null
							|| filestream == null)
						continue;
					// The entry is removed before the write, so a failed write loses that line
					// instead of retrying it.
					logs.remove(key);
					try {
						filestream.write(logstr.getBytes());
						filestream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Reached only after setExit(true); the stream is flushed and closed here, on the
			// writer's thread.
			try {
				if (filestream != null)
					filestream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (filestream != null)
					filestream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public static String getDateTime(String formatStr) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe and trace() may be
		// called from any thread.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		return sdf.format(new Date());
	}
}
