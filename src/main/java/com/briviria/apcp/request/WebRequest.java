/*
 * The constructor fixes the URL, method and headers, and setBody adds an optional body.
 * makeRequest opens the connection with a 30-second connect and read timeout, adds the headers,
 * writes the body as UTF-8, then reads the whole answer into memory. It records the status and the
 * bytes for the getters. The connection is disconnected in a finally block, so this also happens
 * when a step throws.
 */
package com.briviria.apcp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request through HttpURLConnection. The answer's body is kept for any status; an error
 * status is not an exception.
 */
public class WebRequest {
    private static final int TIMEOUT_MS = 30000;

    private final String mUrl;
    private final String mMethod;
    private final Map<String, List<String>> mHeaders;
    private String mBody;
    /**
     * Stays -1 until makeRequest gets a status, so it also marks a request that never got an
     * answer.
     */
    private int mResponseCode = -1;
    private byte[] mResponse;

    public WebRequest(String url, String method, Map<String, List<String>> headers) {
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * Sends the request and returns the answer's body as text.
     */
    public String makeRequest() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(mMethod);
            if (mHeaders != null) {
                for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
                    // Each value is added on its own, so a header listed with two values is sent
                    // twice rather than replaced.
                    for (String value : header.getValue())
                        connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (mBody != null) {
                // Output is turned on only when there is a body; with no body, no output stream is
                // opened.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(mBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            mResponseCode = connection.getResponseCode();
            // For status 400 and above, getInputStream would throw, so the error stream is read
            // instead. That stream is null when the answer has no body, which leaves the response
            // as an empty array.
            InputStream in = mResponseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    data.write(buffer, 0, read);
                in.close();
            }
            mResponse = data.toByteArray();
            return getResponse();
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        // Null until makeRequest has stored an answer. The bytes are decoded as UTF-8 whatever
        // charset the server declares.
        return mResponse != null ? new String(mResponse, StandardCharsets.UTF_8) : null;
    }

    public byte[] getResponseData() {
        return mResponse;
    }
}
