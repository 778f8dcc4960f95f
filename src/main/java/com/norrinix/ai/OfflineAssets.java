/*
 * Serves a bundled offline copy of the web app from APK assets in place of network requests, and
 * injects its scripts into the live client page. intercept decides per request whether to answer
 * from assets, returning null so WebView loads normally otherwise; installWorkerRoute sends
 * service-worker fetches through the same check. connected reports whether a usable network
 * exists, and installClientAssets adds the offline drawer and settings once the client frame is
 * ready.
 */
package com.norrinix.ai;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class OfflineAssets {
    static final String URL = "https://learn.example/app/offline-yasy/";
    private static final String ROOT = "/app/offline-yasy/";
    private static final String SELECTION_SCRIPT =
            "/wp-content/plugins/10x-learn-ai/public/js/selection-dictionary-anchor-20261121.js";
    /**
     * Only these exact names directly under ROOT are served; any other name or nested path falls
     * through to the network.
     */
    private static final Set<String> FILES = new HashSet<>(Arrays.asList(
            "index.html",
            "store.js",
            "settings.js",
            "reader.js",
            "offline.css",
            "drawer.js",
            "bilingual-text.js",
            "guided-lesson.js",
            "guided-lesson.css",
            "lesson-reward.wav",
            "yasy.webp",
            "Vazirmatn.woff2"
    ));

    private final AssetManager assets;

    OfflineAssets(Context context) {
        assets = context.getAssets();
    }

    /**
     * Same origin test as NavigationPolicy's SITE case but on an Android Uri; here the scheme is
     * compared without lowercasing.
     */
    private static boolean sameOrigin(Uri uri) {
        return "https".equals(uri.getScheme())
                && "learn.example".equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Matches only the exact /app/ and /app/client/ paths; a query or fragment is not checked.
     */
    boolean isAppUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return sameOrigin(uri)
                && ("/app/".equals(uri.getPath()) || "/app/client/".equals(uri.getPath()));
    }

    static boolean connected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the device is assumed to be online.
        if (manager == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later the active network must be validated by the system, not just
            // connected, so a network without verified internet access counts as offline.
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null
                    ? null
                    : manager.getNetworkCapabilities(network);
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        @SuppressWarnings("deprecation")
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    void installWorkerRoute() {
        // ServiceWorkerController only exists from N, so on older devices service-worker requests
        // are not routed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return intercept(request);
            }
        });
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // Any request that is not a GET, or that fails a later check, returns null and goes to the
        // network.
        if (!"GET".equals(request.getMethod())) return null;
        Uri uri = request.getUrl();
        String path = uri.getEncodedPath();
        // A query string disqualifies a request, so "/app/offline-yasy/store.js?v=2" is fetched
        // online.
        if (!sameOrigin(uri) || path == null || uri.getQuery() != null) return null;
        // This one site script path is answered with a different bundled file at the asset root,
        // not under offline/.
        if (SELECTION_SCRIPT.equals(path)) {
            return assetResponse("selection-dictionary-touch.js",
                    "application/javascript", "UTF-8", false);
        }
        if (!path.startsWith(ROOT)) return null;
        // For "/app/offline-yasy/" the name is empty and becomes index.html; for
        // "/app/offline-yasy/store.js" it is store.js, served from asset offline/store.js.
        String name = path.substring(ROOT.length());
        if (name.isEmpty()) name = "index.html";
        if (!FILES.contains(name)) return null;
        // The default covers yasy.webp, the only listed name not caught by a suffix branch below.
        String mime = "image/webp";
        if (name.endsWith(".html")) mime = "text/html";
        else if (name.endsWith(".js")) mime = "application/javascript";
        else if (name.endsWith(".css")) mime = "text/css";
        else if (name.endsWith(".woff2")) mime = "font/woff2";
        else if (name.endsWith(".wav")) mime = "audio/wav";
        // Text and script files get UTF-8; binary types such as the font, image and wav get a null
        // encoding.
        String encoding = mime.startsWith("text/") || name.endsWith(".js")
                ? "UTF-8"
                : null;
        // Only the shell page, index.html, gets the Content-Security-Policy header.
        return assetResponse("offline/" + name, mime, encoding, name.equals("index.html"));
    }

    private WebResourceResponse assetResponse(String asset, String mime, String encoding,
                                              boolean htmlShell) {
        Map<String, String> headers = new HashMap<>();
        // no-store stops WebView caching these responses, so every load reads the bundled asset
        // again.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        if (htmlShell) {
            headers.put("Content-Security-Policy",
                    "default-src 'none'; script-src 'self'; style-src 'self' "
                            + "'unsafe-inline'; img-src 'self' blob: data:; "
                            + "media-src 'self' blob:; font-src 'self'; base-uri 'none'; "
                            + "form-action 'none'; frame-ancestors 'self'");
        }
        // A missing asset raises IOException and returns null, which lets the request go to the
        // network.
        try {
            return new WebResourceResponse(mime, encoding, 200, "OK",
                    headers, assets.open(asset));
        } catch (IOException ignored) {
            return null;
        }
    }

    void installClientAssets(WebView webView, String value) {
        // The injected script checks every 150 ms and gives up silently after 120 ticks, about 18
        // seconds. The store.js tag's id marks that injection already happened, and settings.js is
        // appended only from store.js's onload, so it always runs after store.js.
        if (!isAppUrl(value)) return;
        // Waits for the client frame to be ready, then adds the offline drawer,
        // styles, store and settings scripts once.
        webView.evaluateJavascript(
                "(function(){let n=0;const timer=setInterval(()=>{if(++n>120){clearInterval(timer);return;}try{"
                        + "const frame=document.getElementById('tenx-standalone-iframe');"
                        + "const w=frame?frame.contentWindow:window;"
                        + "if(w.location.origin!==location.origin||w.location.pathname"
                        + "!='/app/client/')return;"
                        + "const d=w.document;"
                        + "if(!d.head||!w.LumaApp||!d.getElementById('student-settings-tabs'))return;"
                        + "clearInterval(timer);"
                        + "if(d.getElementById('yasy-android-offline-settings'))return;"
                        + "const drawer=d.createElement('script');drawer.src="
                        + "'/app/offline-yasy/drawer.js';d.head.append(drawer);"
                        + "const link=d.createElement('link');link.rel='stylesheet';"
                        + "link.href='/app/offline-yasy/offline.css';d.head.append(link);"
                        + "const a=d.createElement('script');a.src="
                        + "'/app/offline-yasy/store.js';"
                        + "a.id='yasy-android-offline-settings';a.onload=()=>{const b=d."
                        + "createElement('script');b.src='/app/offline-yasy/settings.js';"
                        + "d.head.append(b);};d.head.append(a);"
                        + "}catch(e){}},150);})()", null);
    }
}
