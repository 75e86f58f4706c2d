/*
 * Holds one process-wide DNS resolver and uses it to rewrite request URLs so they point at a
 * resolved IP address, while a Host header keeps the original name. init sets the resolver up.
 * preLoadDomains and queryPreDomains start background lookups and record each host in storeDomain.
 * query resolves on the calling thread, while querycache resolves through a DnsRequest only for
 * plain-http URLs, and only when the SDK config allows it. The queryGet, queryPost and queryCache
 * builders turn either result into an Apache request. query and querycache return the URL
 * unchanged whenever a lookup fails or finds nothing.
 */
package com.valrelia.android.api.asynchttp;

import android.text.TextUtils;

import com.fast.android.dns.NetworkInfo;
import com.fast.android.dns.DnsResolver;
import com.fast.android.dns.DnsRequest;
import com.fast.android.dns.DnsServer;
import com.fast.android.dns.local.LocalDnsServer;
import com.fast.android.dns.local.LocalDnsServerFactory;
import com.fast.android.dns.http.HttpDnsServer;
import com.fast.android.dns.util.DnsThreadPool;
import com.fast.android.dns.util.DomainUtils;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CalravikApiClient;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HttpDNSConfig {
    /**
     * Shared resolver. It stays null until an init call succeeds, and queryAysn calls init()
     * lazily while it is still null.
     */
    public static DnsResolver dns;
    /**
     * Hosts already queued for background lookup. A host is added once and not removed here, so
     * later preload calls skip it.
     */
    public static HashMap<String, RequestStatus> storeDomain = new HashMap<>();

    public static void init() {
        try {
            // The resolver is given two servers: the platform's default local server and a local
            // server at a fixed address. If building either throws, the error is logged and dns
            // keeps its previous value.
            LocalDnsServer localDnsServer = new LocalDnsServer(InetAddress.getByName("114.114.115.115"));
            dns = new DnsResolver(NetworkInfo.defaultNetwork,
                    new DnsServer[]{LocalDnsServerFactory.createDefault(), localDnsServer});
            LinkedList<String> urls = new LinkedList<>();
            for (int i = 0; i < ApiConfig.loginHttpUrls.length; i++) {
                urls.add(ApiConfig.loginHttpUrls[i]);
            }
            urls.add("http://line1-sdk-login.gamesdk.example");
            urls.add("https://line1-sdk-login.gamesdk.example");
            for (int i = 0; i < ApiConfig.loginHttpsUrls.length; i++) {
                urls.add(ApiConfig.loginHttpsUrls[i]);
            }
            for (String url : ApiConfig.gameInfocUrls) {
                urls.add(url);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Same as init() except that the first server is an HTTP DNS server built from the two
     * arguments.
     */
    public static void init(String arg0, String arg1) {
        try {
            LocalDnsServer localDnsServer = new LocalDnsServer(InetAddress.getByName("114.114.115.115"));
            dns = new DnsResolver(NetworkInfo.defaultNetwork,
                    new DnsServer[]{new HttpDnsServer(arg0, arg1), localDnsServer});
            LinkedList<String> urls = new LinkedList<>();
            for (int i = 0; i < ApiConfig.loginHttpUrls.length; i++) {
                urls.add(ApiConfig.loginHttpUrls[i]);
            }
            urls.add("http://line1-sdk-login.gamesdk.example");
            urls.add("https://line1-sdk-login.gamesdk.example");
            for (int i = 0; i < ApiConfig.loginHttpsUrls.length; i++) {
                urls.add(ApiConfig.loginHttpsUrls[i]);
            }
            for (String url : ApiConfig.gameInfocUrls) {
                urls.add(url);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    public static boolean isIp(String ip) {
        String trimmed = trimSpaces(ip);
        if (trimmed.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] parts = trimmed.split("\\.");
            if ((Integer.parseInt(parts[0]) <= 255)
                    && (Integer.parseInt(parts[1]) <= 255)
                    && (Integer.parseInt(parts[2]) <= 255)
                    && (Integer.parseInt(parts[3]) <= 255))
                return true;
        }
        return false;
    }

    /**
     * Each new host is marked UnParse and handed to queryAysn. A null list does nothing, and a
     * host already recorded by either overload is not queued again.
     */
    public static void preLoadDomains(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                String host = DomainUtils.getHost(url);
                if (storeDomain.get(host) == null) {
                    storeDomain.put(host, RequestStatus.UnParse);
                    queryAysn(host);
                }
            }
        }
    }

    /**
     * Array form of the same rule; unlike the List form, it needs a non-null array.
     */
    public static void preLoadDomains(String[] urls) {
        for (int i = 0; i < urls.length; i++) {
            String host = DomainUtils.getHost(urls[i]);
            if (storeDomain.get(host) == null) {
                storeDomain.put(host, RequestStatus.UnParse);
                queryAysn(host);
            }
        }
    }

    public static String query(String url) {
        try {
            String host = DomainUtils.getHost(url);
            String[] addresses = dns.resolve(host);
            if (addresses != null && addresses.length > 0) {
                return url.replaceFirst(host, addresses[0]);
            }
            return url;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return url;
    }

    /**
     * Resolves a name on the DNS thread pool and discards the returned addresses. If the resolver
     * is missing it tries init() once and gives up if that also fails. IP literals are skipped,
     * since there is nothing to resolve.
     */
    public static void queryAysn(final String domain) {
        if (dns == null)
            init();
        if (dns == null)
            return;
        if (isIp(domain))
            return;
        DnsThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dns.resolve(domain);
                } catch (IOException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        });
    }

    /**
     * When querycache rewrote the URL, the Host header carries the original name, so the request
     * still names the site while connecting to the IP.
     */
    public static HttpGet queryCacheGet(String url) {
        String resolvedUrl = querycache(url);
        LogUtils.e(resolvedUrl);
        HttpGet get = new HttpGet(resolvedUrl);
        if (!url.equals(resolvedUrl))
            get.setHeader("host", DomainUtils.getHost(url));
        return get;
    }

    /**
     * With via true the URL is used as given and no lookup happens. With via false it behaves like
     * the one-argument form, without the log line.
     */
    public static HttpGet queryCacheGet(String url, boolean via) {
        HttpGet get;
        if (!via) {
            String resolvedUrl = querycache(url);
            get = new HttpGet(resolvedUrl);
            if (!url.equals(resolvedUrl)) {
                get.setHeader("host", DomainUtils.getHost(url));
                return get;
            }

        } else {
            get = new HttpGet(url);
        }
        return get;
    }

    /**
     * Same as the three-argument form with via false, so a lookup is attempted.
     */
    public static HttpPost queryCachePost(String url, Map<String, String> params) throws UnsupportedEncodingException {
        return queryCachePost(url, params, false);
    }

    public static HttpPost queryCachePost(String url, Map<String, String> params, boolean via)
            throws UnsupportedEncodingException {
        HttpPost post;
        if (!via) {
            String resolvedUrl = querycache(url);
            post = new HttpPost(resolvedUrl);
            if (!url.equals(resolvedUrl)) {
                post.setHeader("host", DomainUtils.getHost(url));
            }
        } else {
            post = new HttpPost(url);
        }
        // Params become a UTF-8 form body in the map's iteration order; with null params the POST
        // has no body.
        if (params != null) {
            ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs
                        .add(new BasicNameValuePair(entry.getKey(), entry
                                .getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        }

        return post;
    }

    /**
     * Like queryCacheGet but uses query, which also rewrites https URLs and ignores the SDK config
     * switch.
     */
    public static HttpGet queryGet(String url) {
        String resolvedUrl = query(url);
        HttpGet get = new HttpGet(resolvedUrl);
        if (!url.equals(resolvedUrl))
            get.setHeader("host", DomainUtils.getHost(url));
        return get;
    }

    public static HttpPost queryPost(String url) {
        String resolvedUrl = query(url);
        HttpPost post = new HttpPost(resolvedUrl);
        if (!url.equals(resolvedUrl))
            post.setHeader("host", DomainUtils.getHost(url));
        return post;
    }

    /**
     * Starts a new background lookup for every host recorded so far, whether or not it was
     * resolved before.
     */
    public static void queryPreDomains() {
        for (Map.Entry<String, RequestStatus> entry : storeDomain.entrySet()) {
            queryAysn(entry.getKey());
        }
    }

    /**
     * Rewrites only when three conditions hold: the URL is non-empty, it does not start with
     * "https", and sdkConfig.isReserved() is true. It then asks the resolver with a DnsRequest and
     * uses the first address. Otherwise, or on any exception such as a null resolver, the URL
     * comes back as given.
     */
    public static String querycache(String url) {
        try {

            if (TextUtils.isEmpty(url)) {
                return url;
            }
            if (url.startsWith("https")) {
                return url;
            }
            if (!CalravikApiClient.sdkConfig.isReserved()) {
                return url;
            }
            String host = DomainUtils.getHost(url);
            String[] addresses = dns.resolveRequest(new DnsRequest(host));
            String address = null;
            if (addresses != null && addresses.length > 0) {
                address = addresses[0];
            }
            if (address != null) {
                return url.replaceFirst(host, address);
            }
            return url;
        } catch (Exception e) {
        }
        return url;
    }

    public static String trimSpaces(String text) {
        while (text.startsWith(" "))
            text = text.substring(1).trim();
        while (text.endsWith(" "))
            text = text.substring(0, text.length() - 1).trim();
        return text;
    }

    /**
     * UnParse is the only state; storeDomain uses it just to mark a host as queued.
     */
    public enum RequestStatus {
        UnParse
    }
}
