/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection and streams each part to the
 * connection as it is added. The constructor opens the connection and its output stream at once.
 * addFormField and addFilePart may then be called in any order and any number of times. finish
 * must come last and only once: it writes the closing boundary, reads the reply and disconnects.
 * The URL passes through MobileWebApi.serverUrl first.
 */
package com.al.salam.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A blocking multipart/form-data POST; call it off the main thread.
 */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";

	private final String mBoundary;
	private final String mCharset;
	private HttpURLConnection mConnection;
	private OutputStream mOutputStream;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		mCharset = charset;
		// Built from the current time in milliseconds, so it differs between instances made at
		// different moments.
		mBoundary = "===" + System.currentTimeMillis() + "===";
		URL url = new URL(MobileWebApi.serverUrl(requestURL));
		mConnection = (HttpURLConnection) url.openConnection();
		mConnection.setRequestMethod("POST");
		mConnection.setDoOutput(true);
		mConnection.setDoInput(true);
		mConnection.setUseCaches(false);
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		// Getting the output stream connects, so a network failure throws IOException from the
		// constructor.
		mOutputStream = mConnection.getOutputStream();
	}

	public void addFormField(String name, String value) throws IOException {
		write("--" + mBoundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
		write("Content-Type: text/plain; charset=" + mCharset + LINE_FEED);
		write(LINE_FEED);
		write(value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write("--" + mBoundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED);
		write("Content-Type: application/octet-stream" + LINE_FEED);
		write(LINE_FEED);
		// File bytes are copied raw in 4096-byte chunks; the file stream is closed even if the
		// copy fails.
		InputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				mOutputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			inputStream.close();
		}
		// The CRLF ends this part before the next boundary line.
		write(LINE_FEED);
	}

	// sends the request and returns the lines of the response body
	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();
		// The closing boundary carries a trailing "--"; closing the stream ends the body before
		// the status is read.
		write("--" + mBoundary + "--" + LINE_FEED);
		mOutputStream.close();

		int status = mConnection.getResponseCode();
		// Any status but 200, other 2xx codes included, disconnects and throws, and the body is
		// not read.
		if (status != HttpURLConnection.HTTP_OK) {
			mConnection.disconnect();
			throw new IOException("Server returned non-OK status: " + status);
		}
		// The reply is decoded with the same charset as the parts; readLine drops the line breaks.
		BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
		} finally {
			reader.close();
			mConnection.disconnect();
		}
		return response;
	}

	/**
	 * All headers and values go through here, so they are all encoded with mCharset.
	 */
	private void write(String text) throws IOException {
		mOutputStream.write(text.getBytes(mCharset));
	}
}
