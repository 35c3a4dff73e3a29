package com.bi.services;

import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Downloads a response body into a file. A relative destination path is placed in the public
 * Downloads directory, where the package installer can read it. Never throws: a failure is a
 * response with getSuccess() false and the HTTP status, or -1 when no response was received.
 */
public class ServiceRequestFile {

    private final CookieManager cookieManager;
    private final String destPath;

    public ServiceRequestFile(CookieManager cookieManager, String destPath) {
        this.cookieManager = cookieManager;
        this.destPath = destPath;
    }

    public ServiceResponse<File> getFile(String url) {
        int responseCode = -1;
        HttpURLConnection conn = null;
        try {
            URI uri = ServiceRequestJson.toUri(url);
            conn = ServiceRequestJson.open(cookieManager, null, uri, "GET");
            responseCode = conn.getResponseCode();
            // Cookies are stored before the status check, so a failed download still keeps the
            // session cookies it received.
            cookieManager.put(uri, conn.getHeaderFields());
            if (responseCode < 200 || responseCode >= 300) {
                return new ServiceResponse<File>(false, null, responseCode);
            }
            File file = new File(destPath);
            if (!file.isAbsolute()) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is ignored. If the directory is missing, opening the file
                // throws and the call reports failure.
                dir.mkdirs();
                file = new File(dir, destPath);
            }
            InputStream in = conn.getInputStream();
            // Any existing file at this path is overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when copying fails. A partly written file stays on
                // disk.
                out.close();
                in.close();
            }
            return new ServiceResponse<File>(true, file, responseCode);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // If headers had already been read, responseCode still holds the status. So a 200
            // followed by a write failure reports false with 200.
            return new ServiceResponse<File>(false, null, responseCode);
        } finally {
            if (conn != null) {
                // Runs on every path, success, failure or exception, and releases the connection.
                conn.disconnect();
            }
        }
    }
}
