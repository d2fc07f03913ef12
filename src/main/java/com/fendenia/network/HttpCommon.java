/*
 * Shared HTTP helpers. The server base comes from the serverUrl preference, with a built-in
 * default. request sends a form by POST or GET and returns the body as UTF-8 text, and readAll
 * drains any stream into bytes.
 */
package com.fendenia.network;

import com.fendenia.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 功能描述：HTTP通用方法，服务器地址取自偏好设置 serverUrl
 */
public class HttpCommon {
	public static final String DEFAULT_SERVER_URL = "http://www.carehome.example/nurse";
	private static final int TIMEOUT = 15000;

	public static String getCommandUrl(String command) {
		if (command == null) {
			return null;
		}
		// Example: command "login" gives the stored base followed by "/login"; with no stored
		// value, the default base is used.
		return CommonUtils.getPreferenceString("serverUrl", DEFAULT_SERVER_URL) + "/" + command;
	}

	public static boolean isHttpUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Sends the fields as a UTF-8 form, in the body (post) or the query (get), and returns the
	 * reply text, or null when the server answers with another status than 200.
	 */
	public static String request(String url, Map<String, String> fields, boolean post) throws IOException {
		StringBuilder form = new StringBuilder();
		if (fields != null) {
			// Fields follow HashMap iteration order, not the order they were put in. A null value
			// is sent as an empty string, and URLEncoder turns spaces into '+'.
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		}
		// POST keeps the URL as given; GET with no fields also gets no trailing '?'.
		String target = (post || form.length() == 0) ? url : url + "?" + form;
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// A non-200 status returns null instead of throwing, which AsyncHttpTask maps to its
			// own code 5.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			// Runs on each return and on exceptions, so the connection is released in every case.
			conn.disconnect();
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read gives -1 at end of stream. The stream is closed below, so callers cannot read it
		// again.
		while ((n = is.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		is.close();
		return bytes.toByteArray();
	}
}
