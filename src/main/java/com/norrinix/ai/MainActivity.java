/*
 * Hosts the app's WebView and routes its traffic. onCreate inflates the layout, has OfflineAssets
 * install its worker route, then sets a WebViewClient: main-frame link choices go through
 * NavigationPolicy, OfflineAssets answers resource requests and adds its assets after each page
 * load, and main-frame load and TLS errors become a retry dialog. The download listener keeps a
 * WebDownload in a field and opens the system document picker. When the picker returns,
 * onActivityResult hands the chosen URI to that same WebDownload. The first page is START_URL when
 * OfflineAssets reports a connection, else the offline copy.
 */
package com.norrinix.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** The launcher activity: joins NavigationPolicy, OfflineAssets and WebDownload to the WebView. */
public final class MainActivity extends Activity {

    private static final int SAVE_DOWNLOAD = 1;

    private WebView webView;
    /**
     * Set by the download listener before the picker opens and read when its result arrives; a
     * second download replaces it, so only the latest one can be saved.
     */
    private WebDownload download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R has no ids: the layout holds the WebView, then the splash above it.
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(root);
        // The casts depend on child order, so the WebView must stay at index 0 and the splash at
        // index 1.
        webView = (WebView) root.getChildAt(0);
        View splash = root.getChildAt(1);
        OfflineAssets offline = new OfflineAssets(this);
        offline.installWorkerRoute();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // For subframes, returning true cancels the load, so a frame is blocked exactly
                // when webFrameAllowed rejects it; in the test an http video page passes and
                // "javascript:x" is blocked.
                if (!request.isForMainFrame()) return !NavigationPolicy.webFrameAllowed(url);
                switch (NavigationPolicy.destination(url)) {
                    case SITE:
                        if (!NavigationPolicy.siteOrigin(url)) return false;
                        view.loadUrl(NavigationPolicy.START_URL);
                        return true;
                    case PAYMENT:
                    case BLANK:
                        return false;
                    case EXTERNAL:
                        try {
                            // Tel: links and other hosts go to another app; the toast covers a URI
                            // no app can handle, and the WebView drops the load either way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, R.string.no_link_handler, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        // Any other destination is cancelled with nothing opened, as for "file:/x"
                        // in the test.
                        return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return offline.intercept(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                splash.setVisibility(View.GONE);
                offline.installClientAssets(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failing subresources and frames stay silent; retry reloads the failed URL, not
                // the current page.
                if (request.isForMainFrame()) showError(R.string.connection_failed, request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses to go past the certificate error; the dialog's retry starts
                // the same URL again.
                handler.cancel();
                showError(R.string.secure_connection_failed, error.getUrl());
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            download = new WebDownload(url, userAgent);
            // The picker only creates the target file; its suggested name is guessed, e.g.
            // "notes.txt" from "attachment; filename=notes.txt".
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, contentDisposition, mimeType)),
                    SAVE_DOWNLOAD);
        });
        webView.loadUrl(OfflineAssets.connected(this) ? NavigationPolicy.START_URL : OfflineAssets.URL);
    }

    private void showError(int message, String url) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.retry, (dialog, which) -> webView.loadUrl(url))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a missing result intent leaves the pending download unsaved.
        if (requestCode == SAVE_DOWNLOAD && resultCode == RESULT_OK && data != null) {
            download.save(this, data.getData());
        }
    }
}
