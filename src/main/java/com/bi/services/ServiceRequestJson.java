package com.bi.services;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Sends JSON requests over HttpURLConnection. The credential goes in the Authorization header and
 * cookies are kept by hand in the shared CookieManager. Never throws: a failure is a response with
 * getSuccess() false and the HTTP status, or -1 when no response was received.
 */
public class ServiceRequestJson {

    private final CookieManager cookieManager;
    private final String credentials;

    public ServiceRequestJson(CookieManager cookieManager) {
        this(cookieManager, null);
    }

    public ServiceRequestJson(CookieManager cookieManager, String credentials) {
        this.cookieManager = cookieManager;
        this.credentials = credentials;
    }

    public ServiceResponse<String> getJson(String url) {
        return send("GET", url, null);
    }

    public ServiceResponse<String> postJson(String url) {
        return send("POST", url, null);
    }

    public ServiceResponse<String> postJson(String url, JSONObject body) {
        return send("POST", url, body);
    }

    public ServiceResponse<String> putJson(String url, JSONObject body) {
        return send("PUT", url, body);
    }

    private ServiceResponse<String> send(String method, String url, JSONObject body) {
        int responseCode = -1;
        HttpURLConnection conn = null;
        try {
            URI uri = toUri(url);
            conn = open(cookieManager, credentials, uri, method);
            conn.setRequestProperty("Accept", "application/json");
            // Only POST and PUT write a body.
            if (!"GET".equals(method)) {
                // A POST without a body still sends Content-Length: 0.
                byte[] bytes = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                conn.setDoOutput(true);
                // The length is the UTF-8 byte count, not the string length, so non-ASCII text is
                // counted correctly. Fixed-length mode sends Content-Length instead of chunked
                // encoding, and exactly this many bytes must be written.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // This throws when no response arrives, for example on a timeout, which leaves
            // responseCode at -1.
            responseCode = conn.getResponseCode();
            // Cookies are stored for every status, not only for success.
            cookieManager.put(uri, conn.getHeaderFields());
            boolean success = responseCode >= 200 && responseCode < 300;
            // For a non-2xx status the error body is read instead. getErrorStream may return null,
            // and then the result text is null.
            InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
            return new ServiceResponse<String>(success, text, responseCode);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // On an exception the body is lost; only the status, if one was read, survives.
            return new ServiceResponse<String>(false, null, responseCode);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Parses a URL as the callers build it (only the search keyword comes encoded) and quotes the
     * characters a URI does not allow, such as spaces and "|". The escapes already there are kept:
     * the constructor quotes each '%' as "%25", and that is undone.
     */
    static URI toUri(String url) throws Exception {
        URL u = new URL(url);
        // The multi-argument constructor quotes characters a URI does not allow. Any fragment is
        // dropped, because null is passed for it.
        URI quoted = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(),
                u.getQuery(), null);
        // Example: "a%20b c" becomes "a%2520b%20c" and then "a%20b%20c". A lone '%' that does not
        // start an escape makes this constructor throw.
        return new URI(quoted.toString().replace("%25", "%"));
    }

    /**
     * Opens a connection carrying the credential and the cookies stored for the URI.
     */
    static HttpURLConnection open(CookieManager cookieManager, String credentials, URI uri,
                                  String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setRequestMethod(method);
        // Waits 30 s to connect and 60 s for each read. A timeout throws, and the caller reports
        // failure.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        if (credentials != null) {
            conn.setRequestProperty("Authorization", credentials);
        }
        // The request-header map passed in is empty. The "Cookie" entry of the result holds the
        // stored cookies that match the URI.
        List<String> cookies = cookieManager.get(uri, new HashMap<String, List<String>>()).get("Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            // All matching cookies go in one header, separated by "; ".
            conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
        }
        return conn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // readAll closes the stream it was given.
        in.close();
        return out.toByteArray();
    }
}
