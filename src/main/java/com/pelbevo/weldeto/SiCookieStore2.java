package com.pelbevo.weldeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A CookieStore that keeps its cookies in the app's preferences, so the session cookie a login
 * received is still there for a new instance or after a restart. Cookies are kept by the host
 * they came from, the way java.net's in-memory store keeps them; each is saved as its
 * serialized SICookie2 in Base64, one entry of a string set per cookie.
 */
public class SiCookieStore2 implements CookieStore {
    private static final String COOKIES_KEY = "cookieStore";
    // Separates the host URI from the cookie in a saved entry; a URI never holds a space.
    private static final String SEPARATOR = " ";

    private final SharedPreferences preferences;
    private final Map<URI, List<HttpCookie>> cookies = new HashMap<>();

    public SiCookieStore2(Context context) {

        preferences = context.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);

        for (String entry : preferences.getStringSet(COOKIES_KEY, new HashSet<>())) {
            int separator = entry.indexOf(SEPARATOR);
            HttpCookie cookie = decodeCookie(entry.substring(separator + 1));

            // An entry that no longer reads back is dropped at the next save.
            if (separator > 0 && cookie != null && !cookie.hasExpired()) {
                try {
                    URI uri = new URI(entry.substring(0, separator));
                    List<HttpCookie> uriCookies = cookies.get(uri);
                    if (uriCookies == null) {
                        uriCookies = new ArrayList<>();
                        cookies.put(uri, uriCookies);
                    }
                    uriCookies.add(cookie);
                } catch (URISyntaxException e) {
                    Log.d("SiCookieStore2", e.toString());
                }
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {

        URI key = cookieUri(uri);
        List<HttpCookie> uriCookies = cookies.get(key);
        if (uriCookies == null) {
            uriCookies = new ArrayList<>();
            cookies.put(key, uriCookies);
        }
        // HttpCookie equality is name, domain and path, so a newer value replaces the old one.
        uriCookies.remove(cookie);
        uriCookies.add(cookie);
        save();
    }

    /**
     * The cookies for the URI's host: those whose domain matches it and those received from it.
     * CookieManager itself then checks the path and the secure flag.
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {

        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        boolean expired = removeExpired();

        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                boolean matches = cookie.getDomain() != null
                        ? HttpCookie.domainMatches(cookie.getDomain(), host)
                        : entry.getKey().getHost() != null && entry.getKey().getHost().equalsIgnoreCase(host);
                if (matches && !result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }

        if (expired) {
            save();
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {

        List<HttpCookie> result = new ArrayList<>();

        if (removeExpired()) {
            save();
        }
        for (List<HttpCookie> uriCookies : cookies.values()) {
            for (HttpCookie cookie : uriCookies) {
                if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {

        return new ArrayList<>(cookies.keySet());
    }

    /**
     * Removes the cookie received from the URI's host, or from any host when the URI is null.
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {

        boolean removed = false;

        if (uri == null) {
            for (List<HttpCookie> uriCookies : cookies.values()) {
                removed |= uriCookies.remove(cookie);
            }
        } else {
            List<HttpCookie> uriCookies = cookies.get(cookieUri(uri));
            removed = uriCookies != null && uriCookies.remove(cookie);
        }

        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {

        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        preferences.edit().remove(COOKIES_KEY).apply();
        return hadCookies;
    }

    // Cookies are kept per host, not per page, as java.net's own store does.
    private static URI cookieUri(URI uri) {

        try {
            return new URI(uri.getScheme() == null ? "http" : uri.getScheme(), uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    private boolean removeExpired() {

        boolean removed = false;

        for (List<HttpCookie> uriCookies : cookies.values()) {
            Iterator<HttpCookie> iterator = uriCookies.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().hasExpired()) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    private void save() {

        Set<String> entries = new HashSet<>();

        for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue()) {
                String encoded = encodeCookie(cookie);
                if (encoded != null) {
                    entries.add(entry.getKey().toString() + SEPARATOR + encoded);
                }
            }
        }
        preferences.edit().putStringSet(COOKIES_KEY, entries).apply();
    }

    private static String encodeCookie(HttpCookie cookie) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
            stream.writeObject(new SICookie2(cookie));
        } catch (IOException e) {
            Log.d("SiCookieStore2", e.toString());
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static HttpCookie decodeCookie(String encoded) {

        try (ObjectInputStream stream = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
            return ((SICookie2) stream.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            Log.d("SiCookieStore2", e.toString());
            return null;
        }
    }
}
