/*
 * Holds the end point, server list and Basic credentials set by init, which has to run before any
 * transfer. Uploads and downloads walk the servers in order. An upload moves to the next server
 * only when connecting or sending the body fails. A download moves on only on connect, timeout or
 * unknown-host errors. Any other failure ends the call with an IOException.
 */
package com.oblezo.android.pico.contentsharing;

import android.util.Base64;

import com.oblezo.android.pico.data.IPHolder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP client of the content-sharing server: uploads a file (POST to the end point, Basic
 * authentication with the account's user and password) and gets back its content id and access
 * token; downloads a content by id (GET end point/id?accessToken=...). The servers are tried in
 * order: a server that can't be reached passes the request to the next one.
 */
public class CSManager {

	public interface ProgressListener {
		void onProgress(int percent);
	}

	/** What the server returned for an upload. */
	public static class UploadResult {
		public final String contentId;
		public final String accessToken;

		UploadResult(String contentId, String accessToken) {
			this.contentId = contentId;
			this.accessToken = accessToken;
		}
	}

	private static CSManager instance;

	/**
	 * These three fields are null or empty until init. With no servers, every transfer throws "no
	 * content-sharing server".
	 */
	private String endPoint;
	private List<IPHolder> servers = new ArrayList<IPHolder>();
	private String authorization;

	public static synchronized CSManager getInstanec() {
		if (instance == null) {
			instance = new CSManager();
		}
		return instance;
	}

	public void init(String endPoint, List<IPHolder> servers, String user, String password) {
		this.endPoint = endPoint;
		this.servers = new ArrayList<IPHolder>(servers);
		// The credentials are encoded with the platform default charset.
		this.authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	private HttpURLConnection open(IPHolder server, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.ip + ":" + server.port + path).openConnection();
		// 10 s to connect and 30 s per read before an IOException.
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		c.setRequestProperty("Authorization", authorization);
		return c;
	}

	/** Uploads the file; throws when every server failed or the server refused it. */
	public UploadResult upload(File file, String type, ProgressListener listener) throws IOException {
		// This is thrown as it stands when the server list is empty; otherwise the error from the
		// last server replaces it.
		IOException last = new IOException("no content-sharing server");
		for (IPHolder server : servers) {
			HttpURLConnection c;
			try {
				// The file name is URL-encoded, but the type is appended as it is.
				c = open(server, endPoint + "?name=" + URLEncoder.encode(file.getName(), "UTF-8") + "&type=" + type);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				// Fixed-length streaming sends the body without buffering it, so the bytes written
				// must add up to file.length().
				c.setFixedLengthStreamingMode(file.length());
				c.setRequestProperty("Content-Type", CSUtilsMime.of(file.getName()));
				OutputStream out = c.getOutputStream();
				try {
					InputStream in = new FileInputStream(file);
					try {
						byte[] buf = new byte[8192];
						long sent = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							sent += n;
							if (listener != null) {
								// For a 20000-byte file, progress goes 8192 → 40, 16384 → 81,
								// 20000 → 100. Math.max guards the division, and an empty file
								// reports no progress at all.
								listener.onProgress((int) (sent * 100 / Math.max(1, file.length())));
							}
						}
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				last = e;
				continue;
			}
			// From here, an error or a refusal is thrown at once and the remaining servers are not
			// tried.
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
				throw new IOException("upload refused: HTTP " + status);
			}
			try {
				JSONObject json = new JSONObject(new String(readAll(c.getInputStream()), "UTF-8"));
				// contentId is required, and a missing one becomes "bad upload answer".
				// accessToken is optional and null when absent.
				return new UploadResult(json.getString("contentId"), json.optString("accessToken", null));
			} catch (org.json.JSONException e) {
				throw new IOException("bad upload answer", e);
			}
		}
		throw last;
	}

	/** Downloads a content into the file. */
	public void download(String contentId, String accessToken, File target) throws IOException {
		IOException last = new IOException("no content-sharing server");
		for (IPHolder server : servers) {
			try {
				String path = endPoint + "/" + URLEncoder.encode(contentId, "UTF-8")
						+ (accessToken == null ? "" : "?accessToken=" + URLEncoder.encode(accessToken, "UTF-8"));
				HttpURLConnection c = open(server, path);
				// A non-200 status is a plain IOException, which the catches below do not take, so
				// it ends the loop.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("download refused: HTTP " + c.getResponseCode());
				}
				byte[] data = readAll(c.getInputStream());
				// The target is written only after the whole body has been read, so a failed read
				// leaves it untouched.
				FileOutputStream out = new FileOutputStream(target);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				return;
			} catch (java.net.ConnectException e) {
				last = e;
			} catch (java.net.SocketTimeoutException e) {
				last = e;
			} catch (java.net.UnknownHostException e) {
				last = e;
			}
		}
		throw last;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		// The response stream is closed once it has been fully read.
		in.close();
		return bos.toByteArray();
	}

	/** The MIME type sent with an upload. */
	private static class CSUtilsMime {
		static String of(String name) {
			// Takes the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot
			// gives "". An unknown extension falls back to application/octet-stream.
			String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
			String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			return mime == null ? "application/octet-stream" : mime;
		}
	}
}
