/*
 * Drives MainActivity under Robolectric through its WebViewClient and download listener. start()
 * builds the activity online or offline, web() and client() dig the WebView and its client out of
 * the content view, and request() fakes WebResourceRequest objects with a dynamic proxy. Tests
 * call the client callbacks directly, then read back through shadows what the activity loaded,
 * started, toasted or showed. The download test runs a local HTTPS server on the site's host and
 * joins the worker thread named "YasyDownload" before reading what was written.
 */
package com.norrinix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

// Robolectric's Conscrypt can't start the JDK's TLS, which the download test's stand-in site needs.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Host the tests treat as the site; the download test binds its HTTPS server to this name on
     * port 443.
     */
    private static final String SITE = "https://learn.example";

    static MainActivity start(boolean online) {
        // Online only adds the VALIDATED capability to the active network; offline keeps
        // Robolectric's default network state, which the first test shows leads to the offline
        // copy.
        if (online) {
            ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        }
        // setupActivity runs onCreate through resume, so the first loadUrl has already happened
        // when this returns.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** The WebView, the first view of activity_main. */
    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the inflated layout root, whose child 0 is the
        // WebView, matching MainActivity's own lookup.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // The proxy matches only getUrl and isForMainFrame by name; every other call returns the
        // method string, which is what getMethod needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, called, args) -> switch (called.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "isForMainFrame" -> mainFrame;
                    default -> method;
                });
    }

    private static boolean override(Activity activity, String url, boolean mainFrame) {
        return client(activity).shouldOverrideUrlLoading(web(activity), request("GET", url, mainFrame));
    }

    private static WebResourceResponse get(Activity activity, String url) {
        // A null view is enough here because MainActivity passes only the request to its
        // interception.
        return client(activity).shouldInterceptRequest(null, request("GET", url, false));
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void startLoadsSiteOnlineAndOfflineCopyWithoutValidatedNetwork() {
        MainActivity offline = start(false);
        // Without a validated network the first load is OfflineAssets.URL, and the splash stays
        // visible until onPageFinished.
        assertEquals(OfflineAssets.URL, shadowOf(web(offline)).getLastLoadedUrl());
        View splash = ((ViewGroup) web(offline).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        client(offline).onPageFinished(null, OfflineAssets.URL);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(NavigationPolicy.START_URL, shadowOf(web(start(true))).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedByNavigationPolicyAndFramesByWebFrameAllowed() {
        MainActivity activity = start(true);
        // False means the WebView loads these main-frame URLs itself: a site page, a payment host
        // and about:blank.
        for (String inWebView : new String[]{SITE + "/?a", "https://a.shaparak.ir/", "about:blank"}) {
            assertFalse(inWebView, override(activity, inWebView, true));
        }
        // Blocked URLs return true and start no activity: one with user info, an opaque "https:x"
        // and a file URL.
        for (String blocked : new String[]{"https://u@learn.example/", "https:x", "file:/x"}) {
            assertTrue(blocked, override(activity, blocked, true));
            assertNull(blocked, shadowOf(activity).getNextStartedActivity());
        }
        // External links return true and start ACTION_VIEW with the URL unchanged; another port on
        // the site host and the bare shaparak.ir host both count as external.
        for (String external : new String[]{"https://shaparak.ir/", "https://learn.example:8443/", "tel:1"}) {
            assertTrue(external, override(activity, external, true));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + external, view.getAction() + " " + view.getData());
        }
        assertTrue(override(activity, SITE, true));
        assertEquals(NavigationPolicy.START_URL, shadowOf(web(activity)).getLastLoadedUrl());
        // With this on, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves, so the next external link reaches the toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(override(activity, "https://other.example/", true));
        assertEquals(activity.getString(R.string.no_link_handler), ShadowToast.getTextOfLatestToast());

        // For subframes false lets the frame load and true blocks it.
        assertFalse(override(activity, "http://video.example/", false));
        assertTrue(override(activity, "javascript:x", false));
    }

    @Test
    public void loadErrorsOfferRetryAndSslErrorsAreCancelled() {
        MainActivity activity = start(true);
        // A null error is fine since onReceivedError reads only the request; a subframe failure
        // must show no dialog.
        client(activity).onReceivedError(null, request("GET", SITE + "/frame", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client(activity).onReceivedError(null, request("GET", SITE + "/app/", true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_failed), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The button's click is delivered through the main looper, so idling it runs the reload of
        // the failed URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/app/", shadowOf(web(activity)).getLastLoadedUrl());

        // A shadow-backed handler lets wasCancelCalled be checked; the SslError carries SITE as
        // the URL the retry would load.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client(activity).onReceivedSslError(null, handler, new SslError(0, (SslCertificate) null, SITE));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(activity.getString(R.string.secure_connection_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offlineFilesAreServedFromTheAssetsAndAllElseGoesToTheNetwork() throws Exception {
        MainActivity activity = start(false);
        WebResourceResponse page = get(activity, OfflineAssets.URL);
        // The offline page must come back as HTML with no-store caching and a script-src 'self'
        // policy.
        assertEquals("text/html no-store", page.getMimeType() + " " + page.getResponseHeaders().get("Cache-Control"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
        WebResourceResponse script = get(activity, OfflineAssets.URL + "store.js");
        assertEquals("application/javascript UTF-8", script.getMimeType() + " " + script.getEncoding());
        // A script under the site's plugin path is also answered locally, checked by its content.
        assertTrue(text(get(activity, SITE + "/wp-content/plugins/10x-learn-ai/public/js/"
                + "selection-dictionary-anchor-20261121.js")).contains("touchend"));
        // The font request goes through the service worker client kept by
        // ShadowServiceWorkerController and comes back with no encoding.
        WebResourceResponse font = ShadowServiceWorkerController.client
                .shouldInterceptRequest(request("GET", OfflineAssets.URL + "Vazirmatn.woff2", false));
        assertEquals("font/woff2 null", font.getMimeType() + " " + font.getEncoding());

        // A POST, a query string, another host and a ".." path each get null, which sends them to
        // the network.
        assertNull(client(activity).shouldInterceptRequest(null, request("POST", OfflineAssets.URL, true)));
        for (String url : new String[]{OfflineAssets.URL + "?v=2", "https://other.example/app/offline-yasy/",
                OfflineAssets.URL + "../index.html"}) {
            assertNull(url, get(activity, url));
        }
    }

    @Test
    public void offlinePageFindsEveryFileItNames() throws Exception {
        MainActivity activity = start(false);
        // Collects every src=", href=" and url(' reference in the offline page and its stylesheet;
        // group 2 is the name up to the next quote.
        Matcher names = Pattern.compile("(src=\"|href=\"|url\\(')([^\"']+)").matcher(
                text(get(activity, OfflineAssets.URL)) + text(get(activity, OfflineAssets.URL + "offline.css")));
        int found = 0;
        for (; names.find(); found++) {
            assertNotNull(names.group(2), get(activity, OfflineAssets.URL + names.group(2)));
        }
        // Pins the count at nine, so adding or dropping a reference also fails the test.
        assertEquals(9, found);
    }

    @Test
    public void offlineToolsAreAddedOnlyToTheAppClient() {
        MainActivity activity = start(true);
        // The /app/x/ page gets no script; only /app/client/ gets one that mentions
        // offline-yasy/settings.js.
        client(activity).onPageFinished(web(activity), SITE + "/app/x/");
        assertNull(shadowOf(web(activity)).getLastEvaluatedJavascript());
        client(activity).onPageFinished(web(activity), SITE + "/app/client/");
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("offline-yasy/settings.js"));
    }

    @Test
    public void downloadsAreSavedWhereChosenOnlyFromTheSite() throws Exception {
        // One-slot array so the handler lambda can record the Cookie header of the latest request.
        String[] cookie = new String[1];
        HttpsServer site = HttpsServer.create(new InetSocketAddress("learn.example", 443), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /hop1 to /hop5 redirect on the site, the last one to /notes.
            String location = path.equals("/away") ? "https://other.example/" : path.equals("/hop5") ? "/notes"
                    : path.startsWith("/hop") ? "/hop" + (Integer.parseInt(path.substring(4)) + 1) : null;
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
            // Redirects answer 302, /notes 200 and all else 404, each with the same five-byte body
            // "notes"; the failing cases expect an empty file, so that body must not be saved
            // after a 404 or an off-site redirect.
            exchange.sendResponseHeaders(location != null ? 302 : path.equals("/notes") ? 200 : 404, 5);
            exchange.getResponseBody().write("notes".getBytes());
            exchange.close();
        });
        site.start();
        // Set before the download so the check below proves the session cookie reached the server.
        CookieManager.getInstance().setCookie(SITE, "session=1");
        MainActivity activity = start(true);
        assertEquals("notes", download(activity, "/hop5"));
        assertEquals("session=1", cookie[0]);
        assertNull(ShadowToast.getLatestToast());
        // /away redirects off the site and /missing gives 404; /hop5 takes one redirect and
        // succeeds, while /hop1 needs five and must fail with the download_error toast.
        for (String failing : new String[]{"/away", "/missing", "/hop1"}) {
            assertEquals(failing, "", download(activity, failing));
            assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        site.stop(0);
    }

    private static String download(MainActivity activity, String path) throws InterruptedException {
        // Fires the listener as the WebView would, then expects the picker with the guessed
        // "notes.txt" title.
        shadowOf(web(activity)).getDownloadListener()
                .onDownloadStart(SITE + path, "Agent", "attachment; filename=notes.txt", "text/plain", 5);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + " notes.txt",
                pick.getAction() + " " + pick.getStringExtra(Intent.EXTRA_TITLE));
        // Each path gets its own content URI, registered with the shadow resolver so whatever save
        // writes lands in this buffer.
        Uri chosen = Uri.parse("content://documents" + path);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, saved);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        // Waits for the download thread by name; join returns at once if it has already ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("YasyDownload")) thread.join();
        }
        // Lets anything posted to the main thread, such as the error toast, run before the result
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return saved.toString();
    }
}
