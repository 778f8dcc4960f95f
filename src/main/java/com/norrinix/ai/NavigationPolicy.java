/*
 * Sorts URL strings into where the app should send them: its own site, a payment page, an outside
 * handler, a blank page, or nowhere. destination does the main sorting; webFrameAllowed is a
 * looser yes/no for http(s) frames, and siteOrigin narrows SITE down to the bare origin. Every
 * method goes through parse, which turns null or malformed input into null so that it ends up
 * refused.
 */
package com.norrinix.ai;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class NavigationPolicy {

    private NavigationPolicy() {
    }

    static final String SITE_HOST = "learn.example";
    static final String START_URL = "https://learn.example/app/";

    enum Destination {
        SITE,
        PAYMENT,
        EXTERNAL,
        BLANK,
        BLOCK
    }

    static URI parse(String value) {
        try {
            return value == null ? null : new URI(value);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    static Destination destination(String value) {
        // Checked before parsing because "about:blank" has no host and would otherwise fall to
        // BLOCK in the scheme switch below.
        if ("about:blank".equals(value)) return Destination.BLANK;
        URI uri = parse(value);
        if (uri == null || uri.getScheme() == null) return Destination.BLOCK;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme) || "http".equals(scheme)) {
            // Web URLs with no host or with user info (text before an @) are blocked outright
            // instead of being classified.
            if (uri.getHost() == null || uri.getRawUserInfo() != null) return Destination.BLOCK;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean secureDefault = "https".equals(scheme) && (port == -1 || port == 443);
            if (secureDefault && SITE_HOST.equals(host)) {
                return Destination.SITE;
            }
            // Matches one exact host or any subdomain of the suffix; the bare suffix domain itself
            // fails endsWith because of the leading dot.
            if (secureDefault && ("gateway.zibal.ir".equals(host) || host.endsWith(".shaparak.ir"))) {
                return Destination.PAYMENT;
            }
            return Destination.EXTERNAL;
        }
        // The five listed schemes are handed to other apps; anything else, such as javascript: or
        // file:, is BLOCK.
        switch (scheme) {
            case "tel":
            case "sms":
            case "mailto":
            case "tg":
            case "market":
                return Destination.EXTERNAL;
            default:
                return Destination.BLOCK;
        }
    }

    static boolean webFrameAllowed(String value) {
        URI uri = parse(value);
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if ("about:blank".equals(value)) return true;
        if (("https".equals(scheme) || "http".equals(scheme)) && uri.getHost() != null && uri.getRawUserInfo() == null) {
            return true;
        }
        return false;
    }

    static boolean siteOrigin(String value) {
        URI uri = parse(value);
        return destination(value) == Destination.SITE
                && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
    }
}
