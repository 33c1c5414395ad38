package com.pelvetra.amocrm.utils;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Session cookies of the account, kept in memory only: they come from the auth response and go
 * with every later API request. A new process signs in again (SplashActivity), and so does a sync
 * that gets a 401.
 */
public class CookieManager {
    private static CookieManager instance;

    private final LinkedHashMap<String, String> mCookies = new LinkedHashMap<String, String>();

    /**
     * Synchronized because requests come from more than one thread; all of them share one
     * instance.
     */
    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /**
     * Keeps the cookies of the Set-Cookie headers of a response; an expired one is dropped.
     */
    public synchronized void storeCookies(HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // HttpURLConnection lists the status line under a null key; names are compared
            // ignoring case.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String value : header.getValue()) {
                try {
                    // One header can hold several cookies, and a malformed one throws
                    // IllegalArgumentException.
                    for (HttpCookie cookie : HttpCookie.parse(value)) {
                        if (cookie.hasExpired()) {
                            // An expired cookie, e.g. Max-Age=0, is how the server deletes one, so
                            // the kept value of that name goes.
                            mCookies.remove(cookie.getName());
                        } else {
                            // Keyed by name only, so domain and path are ignored; a new value
                            // replaces the old in place.
                            mCookies.put(cookie.getName(), cookie.getValue());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // a malformed header is skipped
                }
            }
        }
    }

    /**
     * Adds the kept cookies as a Cookie header; must be called before the connection connects.
     */
    public synchronized void setCookies(HttpURLConnection conn) throws IOException {
        // Without cookies no Cookie header is sent.
        if (mCookies.isEmpty()) {
            return;
        }
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            // Joined in first-set order, e.g. "a=1; b=2".
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        // setRequestProperty throws IllegalStateException on a connection that has already
        // connected.
        conn.setRequestProperty("Cookie", header.toString());
    }

    public synchronized void clear() {
        mCookies.clear();
    }
}
