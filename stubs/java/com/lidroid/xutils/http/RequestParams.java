// Stand-in for the xUtils 2 request parameters: query-string fields, and form or multipart body fields.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> query = new ArrayList<String[]>();
	private final List<Object[]> body = new ArrayList<Object[]>();
	private boolean multipart;

	public void addQueryStringParameter(String name, String value) {
		query.add(new String[] { name, value == null ? "" : value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value == null ? "" : value });
	}

	public void addBodyParameter(String key, File file) {
		body.add(new Object[] { key, file });
		multipart = true;
	}

	public String withQuery(String url) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		for (String[] p : query) {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(p[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	public void writeBody(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			for (Object[] p : body) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode((String) p[1], "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			return;
		}
		String boundary = "----form" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Object[] p : body) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
			if (p[1] instanceof File) {
				File f = (File) p[1];
				out.write((head + "; filename=\"" + f.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(f);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				in.close();
			} else {
				out.write((head + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + p[1]).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}
