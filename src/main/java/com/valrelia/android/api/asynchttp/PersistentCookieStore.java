/*
 * Keeps HTTP cookies in a private SharedPreferences file and serves them from an in-memory
 * BasicCookieStore. The constructor loads every saved entry into memory. addCookie, clearExpired
 * and clear then change memory and the file together, with one preference key per cookie. Every
 * overridden method is synchronized on the store, so concurrent callers see the two copies change
 * as one step.
 */
package com.valrelia.android.api.asynchttp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The servers' cookies, kept in the app's preferences so that they outlive the process.
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Each entry maps keyOf(cookie) to the name, value, domain, path and expiry in milliseconds,
     * joined by tabs.
     */
    private final SharedPreferences preferences;
    private final BasicCookieStore cookies = new BasicCookieStore();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("valrelia_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The -1 limit keeps a trailing empty field, so "sid\tabc\td\t/\t" still splits into 5
            // parts with an empty expiry. An entry with any other part count, such as one whose
            // value holds a tab, is skipped.
            String[] parts = String.valueOf(entry.getValue()).split("\t", -1);
            if (parts.length == 5) {
                BasicClientCookie cookie = new BasicClientCookie(parts[0], parts[1]);
                cookie.setDomain(parts[2]);
                cookie.setPath(parts[3]);
                // An empty expiry field gives back a session cookie with no expiry date.
                cookie.setExpiryDate(parts[4].isEmpty() ? null : new Date(Long.parseLong(parts[4])));
                cookies.addCookie(cookie);
            }
        }
    }

    private static String keyOf(Cookie cookie) {
        // Cookies with the same name, domain and path share one key, so the later one overwrites
        // the earlier entry; for example sid, d and / give "sid@d/".
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        cookies.addCookie(cookie);
        // A cookie that has already expired deletes its saved entry instead of being written.
        if (cookie.isExpired(new Date())) {
            preferences.edit().remove(keyOf(cookie)).commit();
            return;
        }
        Date expiry = cookie.getExpiryDate();
        // Only these five attributes are saved, so other attributes, such as secure, are not
        // restored when the store is rebuilt. commit writes before the method returns.
        preferences.edit().putString(keyOf(cookie), cookie.getName() + "\t" + cookie.getValue() + "\t"
                + cookie.getDomain() + "\t" + cookie.getPath() + "\t"
                + (expiry == null ? "" : String.valueOf(expiry.getTime()))).commit();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<>(cookies.getCookies());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        for (Cookie cookie : cookies.getCookies()) {
            if (cookie.isExpired(date)) {
                preferences.edit().remove(keyOf(cookie)).commit();
                cleared = true;
            }
        }
        // The preference entries are removed before the in-memory clear, so the loop still sees
        // the expired cookies. The result is true if either step found one.
        return cookies.clearExpired(date) || cleared;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        // Empties the whole preferences file as well as memory.
        preferences.edit().clear().commit();
    }
}
