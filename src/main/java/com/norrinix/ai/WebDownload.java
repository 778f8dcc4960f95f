/*
 * Downloads a site file into a content Uri chosen by the caller, on a background thread, sending
 * the WebView's cookies and the given user agent. save starts the thread and shows an error toast
 * if transfer throws IOException or SecurityException. transfer follows redirects by hand so each
 * hop is checked with NavigationPolicy and must stay on the site.
 */
package com.norrinix.ai;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class WebDownload {

    private final String originalUrl;
    private final String userAgent;

    WebDownload(String url, String userAgent) {
        originalUrl = url;
        this.userAgent = userAgent;
    }

    void save(Activity activity, Uri destination) {
        new Thread(() -> {
            try {
                transfer(activity, destination);
            } catch (IOException | SecurityException ignored) {
                activity.runOnUiThread(() -> Toast.makeText(
                        activity, R.string.download_error, Toast.LENGTH_SHORT).show());
            }
        }, "YasyDownload").start();
    }

    private void transfer(Activity activity, Uri destination) throws IOException {
        URL url = new URL(originalUrl);
        // Hops 0 to 4 allow five requests, so at most four redirects are followed; a redirect on
        // the fifth request ends the loop and throws.
        for (int hop = 0; hop <= 4; hop++) {
            // Checked before every request, including the first: an http URL or another host is
            // not SITE and aborts the download.
            if (NavigationPolicy.destination(url.toString()) != NavigationPolicy.Destination.SITE) {
                throw new IOException("Download left the site");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Automatic redirects are off so that the site check above sees each redirect target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            // Cookies are looked up again for each hop's URL.
            String cookie = CookieManager.getInstance().getCookie(url.toString());
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303
                        || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        throw new IOException("Missing download redirect");
                    }
                    url = new URL(url, location);
                    continue;
                }
                // Any other status, including 304 or 206, fails the download.
                if (code != 200) throw new IOException("Download failed");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = activity.getContentResolver()
                             .openOutputStream(destination)) {
                    // openOutputStream can return null instead of throwing, so it is checked here.
                    if (output == null) throw new IOException("Could not open destination");
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                return;
            } finally {
                // Runs on every path, including the continue after a redirect, so each hop's
                // connection is released.
                connection.disconnect();
            }
        }
        throw new IOException("Too many download redirects");
    }
}
