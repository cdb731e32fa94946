/*
 * Resolves named service URLs for the app. A static map seeded with built-in defaults answers
 * requests at once, and each request also starts a background DNS TXT query against the configured
 * domain; that query returns "key|value" records which refresh the map. findUrlFromDns reports
 * through GetUrlCallback. DnsSpotifyAsyncTask fetches and parses the records off the main thread,
 * and its onPostExecute hands the parsed map back through RefreshDnsCallback. The cache is static
 * and shared by all callers, and getInstance must run first so the defaults are present.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsManager {

    /**
     * These keys name entries in the cache and also match the first token of each TXT record, so a
     * record starting "serverUrl|" replaces the SERVER_URL value.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    /**
     * Extra lookups after the first when an attempt yields no records, so there are up to 11
     * attempts in all.
     */
    private static final int retryCount = 10;
    /**
     * Domain whose TXT records are queried; it is also inserted into the missing-URL error
     * message.
     */
    private static String CUSTOMER_BASE_URL = "config.provider.example";
    private static DnsManager instance;
    /**
     * Shared by the instance and every task; entries are only added or overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * Creates the instance lazily and seeds defaults only on that first call, so later calls never
     * reset values already fetched from DNS.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Calls back at once with the cached value when it is non-empty, then always starts a DNS
     * refresh. If the cache already answered, the refresh only updates the cache and the callback
     * is not called again. Otherwise the callback later gets either the DNS value or one error.
     * The immediate call happens on the calling thread before this method returns; the later one
     * comes from onPostExecute on the main thread.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final variable so the anonymous callback can read it after this method has
        // returned.
        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // The whole parsed map is merged only when it holds a non-empty value for the
                // requested key; otherwise nothing from this refresh is stored.
                if (map.containsKey(urlKey) && !TextUtils.isEmpty(map.get(urlKey))) {
                    updateCache(map);
                    if (!finalCompletionCalled)
                        callback.onUrlFound(map.get(urlKey));
                } else if (!finalCompletionCalled) {
                    // Error code -2 when the device is online but the DNS answer lacked the key,
                    // -1 when offline.
                    if (NetworkUtils.isConnected(context))
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, CUSTOMER_BASE_URL), -2);
                    else
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                }
            }
        };

        DnsSpotifyAsyncTask task = new DnsSpotifyAsyncTask(refreshCallback);
        task.execute(new Pair<Context, String>(context, CUSTOMER_BASE_URL));
    }

    //TODO: hard coded default value
    private static void addDefaultUrlsToCache() {
        // Built-in values that serve requests until a DNS refresh overwrites them.
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty("http://www.portal.example/login_site.php#creation?webViewMode=1")) {
            map.put(ACCOUNT_CREATION_URL, "http://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/gestion/api/v1")) {
            map.put(SERVER_API_URL, "http://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/")) {
            map.put(SERVER_URL, "http://www.portal.example/");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/gestion/api/v1.1")) {
            map.put(SERVER_API_URL_ANONYMOUS, "http://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/oublie_login.php?webViewMode=1")) {
            map.put(FORGET_PASSWORD_URL, "http://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/meyclub_autoconnect.php")) {
            map.put(MEY_CLUB_URL, "http://www.portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("http://www.portal.example/page.php?id=-200")) {
            map.put(MY_ACCOUNT_URL, "http://www.portal.example/page.php?id=-200");
        }
        updateCache(map);
    }

    /**
     * putAll overwrites the keys present in newCache and keeps all others; an empty-string value
     * stored here counts as absent in findUrlFromDns.
     */
    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String customerBaseUrl = params[0].second;
            if (customerBaseUrl == null) {
                return new HashMap<>();
            }

            List<String> strings = lookupForTXT(params[0].first, customerBaseUrl, retryCount);
            if (strings == null) {
                return new HashMap<>();
            }

            Map<String, String> res = new HashMap<>();
            for (String data : strings) {
                // Worked: record text "\"a|b\"" loses its quotes to a|b and splits into key a and
                // value b. Text with no '|' becomes a key with an empty value, and tokens after
                // the second are dropped.
                String[] dnsTokens = data.replace("\"", "").split("\\|");
                if (dnsTokens.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + data);
                    continue;
                }
                if (dnsTokens.length < 2) {
                    res.put(dnsTokens[0], "");
                    continue;
                }
                res.put(dnsTokens[0], dnsTokens[1]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Map<String, String> stringStringMap) {
            super.onPostExecute(stringStringMap);
            // onPostExecute runs on the main thread, so the callbacks in findUrlFromDns run there
            // too.
            mRefreshDnsCallback.onRefreshFinished(stringStringMap);
        }

        /**
         * An helper to perform look up for TXT for an input query
         *
         * @return a list containing the TXT record data, or null if the query is too short
         */
        private List<String> lookupForTXT(final Context context, final String _query, final int _retry) {
            Log.i("DNS", "performLookup for " + _query);

            // To check if the query is not empty and more than 3 chars
            if (_query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> strings = new ArrayList<>();

            Lookup l;
            Record[] recs = null;
            // cache to use to store the responses locally
            final Cache dnsCache = new Cache();
            try {
                l = new Lookup(_query, org.xbill.DNS.Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                l.setCache(dnsCache);
                l.setResolver(resolver);
                LookupExtKt.prepare(l, context);
                recs = l.run();
                if (recs != null) {
                    Log.i("DNS", "Number of records found: " + recs.length);
                    for (Record rec : recs) {
                        Log.i("DNS", rec.rdataToString());
                        strings.add(rec.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                // Means the DNS was not found
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            // Each attempt uses its own fresh Cache, which is cleared here, so a retry never
            // reuses an earlier answer. Exceptions above are only logged, so a failed attempt
            // falls through to the retry check.
            dnsCache.clearCache();
            // Retries recursively with one fewer attempt remaining. Once retries run out, it
            // returns the list even when empty, never null.
            if (strings.isEmpty() && _retry > 0) {
                return lookupForTXT(context, _query, _retry - 1);
            } else {
                return strings;
            }
        }
    }
}
