// Stand-in for android-async-http's RequestParams (no served version fits TraceLog): the text fields
// and files of a multipart post, with only the members TraceLog calls.
package com.loopj.android.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * The real RequestParams throws FileNotFoundException for a missing file; this stub stores it
	 * unchecked.
	 */
	public void put(String key, File file) {
		files.put(key, file);
	}
}
