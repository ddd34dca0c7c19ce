/*
 * Stand-in: the multipart HttpStack that no served Volley holds. A MultiPartStringRequest goes out
 * as a multipart/form-data POST (a text part per string upload, a file part per file upload, named
 * by its key with the file's name); any other request goes through HurlStack unchanged.
 */
package com.android.volley.multi;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

public class MultiPartStack extends HurlStack {

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		if (!(request instanceof MultiPartStringRequest)) {
			return super.performRequest(request, additionalHeaders);
		}
		MultiPartStringRequest req = (MultiPartStringRequest) request;
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		// 由HurlStack按POST发送这段body
		req.multipartContentType = "multipart/form-data; boundary=" + boundary;
		req.multipartBody = buildBody(req, boundary);
		return super.performRequest(req, additionalHeaders);
	}

	private static byte[] buildBody(MultiPartStringRequest req, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, String> strings = req.getStringUploads();
		if (strings != null) {
			for (Map.Entry<String, String> e : strings.entrySet()) {
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
						+ (e.getValue() == null ? "" : e.getValue()) + "\r\n");
			}
		}
		Map<String, File> files = req.getFileUploads();
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				File f = e.getValue();
				String type = URLConnection.guessContentTypeFromName(f.getName());
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: "
						+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				write(out, "\r\n");
			}
		}
		write(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
