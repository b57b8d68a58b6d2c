// Stand-in for android-async-http's AsyncHttpClient (no served version fits TraceLog): post sends a
// multipart/form-data POST with HttpURLConnection on a background thread and hands the answer to
// the handler on that thread.
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AsyncHttpClient {

	public void post(final String url, final RequestParams params,
			final AsyncHttpResponseHandler handler) {
		// A new thread per call with no retries, where the library runs requests on a shared
		// thread pool and retries failed ones.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					send(url, params, handler);
				} catch (IOException e) {
					handler.onFailure(e, e.getMessage());
				}
			}
		}).start();
	}

	private static void send(String url, RequestParams params,
			AsyncHttpResponseHandler handler) throws IOException {
		String boundary = "----AsyncHttpClient" + System.nanoTime();
		// No connect or read timeout is set here, while the library applies a default one.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, String> field : params.fields.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
			}
			for (Map.Entry<String, File> file : params.files.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ file.getKey() + "\"; filename=\"" + file.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				out.write(Files.readAllBytes(file.getValue().toPath()));
				write(out, "\r\n");
			}
			write(out, "--" + boundary + "--\r\n");
		}
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			handler.onFailure(new IOException("HTTP " + status), conn.getResponseMessage());
			return;
		}
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (header.getKey() == null) // the status line
				continue;
			for (String value : header.getValue()) {
				headers.add(new BasicHeader(header.getKey(), value));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(body);
		}
		handler.onSuccess(status, headers.toArray(new Header[0]), body.toByteArray(),
				conn.getLastModified());
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
