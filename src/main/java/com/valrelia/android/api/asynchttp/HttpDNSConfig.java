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

/**
 * Process-wide resolver state. dns stays null until one of the init methods succeeds.
 */
public class HttpDNSConfig {
    public static DnsResolver dns;
    /**
     * Maps host to status. Only key presence is used, to queue each host for resolution once.
     */
    public static HashMap<String, RequestStatus> storeDomain = new HashMap();

    public static void init() {
        try {
            // The resolver gets two servers: the system default first, then a local server at a
            // fixed address.
            LocalDnsServer localDnsServer1 = new LocalDnsServer(InetAddress.getByName("114.114.115.115"));
            dns = new DnsResolver(NetworkInfo.defaultNetwork,
                    new DnsServer[]{LocalDnsServerFactory.createDefault(), localDnsServer1});
            LinkedList<String> localHashSet = new LinkedList<>();
            for (int i = 0; i < ApiConfig.loginHttpUrls.length; i++) {
                localHashSet.add(ApiConfig.loginHttpUrls[i]);
            }
            localHashSet.add("http://line1-sdk-login.gamesdk.example");
            localHashSet.add("https://line1-sdk-login.gamesdk.example");
            for (int i = 0; i < ApiConfig.loginHttpsUrls.length; i++) {
                localHashSet.add(ApiConfig.loginHttpsUrls[i]);
            }
            for (String localObject : ApiConfig.gameInfocUrls) {
                localHashSet.add(localObject);
            }
        } catch (Exception localException) {
            LogUtils.printExceptionStackTrace(localException);
        }
    }

    /**
     * Same as init(), but the first server is an HttpDnsServer built from the two arguments. On
     * failure dns keeps its previous value.
     */
    public static void init(String arg0, String arg1) {
        try {
            LocalDnsServer localDnsServer = new LocalDnsServer(InetAddress.getByName("114.114.115.115"));
            dns = new DnsResolver(NetworkInfo.defaultNetwork,
                    new DnsServer[]{new HttpDnsServer(arg0, arg1), localDnsServer});
            LinkedList<String> localHashSet = new LinkedList<>();
            for (int i = 0; i < ApiConfig.loginHttpUrls.length; i++) {
                localHashSet.add(ApiConfig.loginHttpUrls[i]);
            }
            localHashSet.add("http://line1-sdk-login.gamesdk.example");
            localHashSet.add("https://line1-sdk-login.gamesdk.example");
            for (int i = 0; i < ApiConfig.loginHttpsUrls.length; i++) {
                localHashSet.add(ApiConfig.loginHttpsUrls[i]);
            }
            for (String localObject : ApiConfig.gameInfocUrls) {
                localHashSet.add(localObject);
            }
        } catch (Exception localException) {
            LogUtils.printExceptionStackTrace(localException);
        }
    }

    public static boolean isIp(String paramString) {
        String str = trimSpaces(paramString);
        if (str.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] arrayOfString = str.split("\\.");
            if ((Integer.parseInt(arrayOfString[0]) <= 255)
                    && (Integer.parseInt(arrayOfString[1]) <= 255)
                    && (Integer.parseInt(arrayOfString[2]) <= 255)
                    && (Integer.parseInt(arrayOfString[3]) <= 255))
                return true;
        }
        return false;
    }

    /**
     * Each host is queued for background resolution once per process. Hosts already in storeDomain
     * are skipped, and a null list is ignored.
     */
    public static void preLoadDomains(List<String> paramList) {
        if (paramList != null) {
            for (String localObject : paramList) {
                String str = DomainUtils.getHost(localObject);
                if (storeDomain.get(str) == null) {
                    storeDomain.put(str, RequestStatus.UnParse);
                    queryAysn(str);
                }
            }
        }
    }

    /**
     * Same as the list overload, but the array must be non-null.
     */
    public static void preLoadDomains(String[] paramArrayOfString) {
        for (int i = 0; i < paramArrayOfString.length; i++) {
            String str = DomainUtils.getHost(paramArrayOfString[i]);
            if (storeDomain.get(str) == null) {
                storeDomain.put(str, RequestStatus.UnParse);
                queryAysn(str);
            }
        }
    }

    public static String query(String paramString) {
        try {
            String str1 = DomainUtils.getHost(paramString);
            String[] arrayOfString = dns.resolve(str1);
            if (arrayOfString != null && arrayOfString.length > 0) {
                String str3 = paramString.replaceFirst(str1, arrayOfString[0]);
                return str3;
            }
            // With no addresses, or on any exception including a null dns, the URL is returned
            // unchanged.
            return paramString;
        } catch (Exception localException) {
            LogUtils.printExceptionStackTrace(localException);
        }
        return paramString;
    }

    /**
     * Initialises lazily with the default servers. If that still leaves dns null, nothing is
     * queued.
     */
    public static void queryAysn(final String domain) {
        if (dns == null)
            init();
        if (dns == null)
            return;
        // IP literals need no lookup.
        if (isIp(domain))
            return;
        DnsThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the resolver's pool. The result is not used here.
                    dns.resolve(domain);
                } catch (IOException localIOException) {
                    LogUtils.printExceptionStackTrace(localIOException);
                }
            }
        });
    }

    /**
     * Logs the final URL at error level. When it was rewritten to an address, the Host header
     * keeps the original name.
     */
    public static HttpGet queryCacheGet(String paramString) {
        String str = querycache(paramString);
        LogUtils.e(str);
        HttpGet localHttpGet = new HttpGet(str);
        if (!paramString.equals(str))
            localHttpGet.setHeader("host", DomainUtils.getHost(paramString));
        return localHttpGet;
    }

    /**
     * via=true sends the URL as given with no lookup. Otherwise a Host header is added only when
     * the URL was rewritten.
     */
    public static HttpGet queryCacheGet(String paramString, boolean via) {
        HttpGet localHttpGet;
        if (!via) {
            String str = querycache(paramString);
            localHttpGet = new HttpGet(str);
            if (!paramString.equals(str)) {
                localHttpGet.setHeader("host", DomainUtils.getHost(paramString));
                return localHttpGet;
            }

        } else {
            localHttpGet = new HttpGet(paramString);
        }
        return localHttpGet;
    }

    public static HttpPost queryCachePost(String paramString, Map<String, String> paramMap) throws UnsupportedEncodingException {
        return queryCachePost(paramString, paramMap, false);
    }

    /**
     * Same rewrite rule as the GET variant, then adds the map as a UTF-8 form body.
     */
    public static HttpPost queryCachePost(String paramString, Map<String, String> paramMap, boolean via)
            throws UnsupportedEncodingException {
        HttpPost localHttpPost;
        if (!via) {
            String str = querycache(paramString);
            localHttpPost = new HttpPost(str);
            if (!paramString.equals(str)) {
                localHttpPost.setHeader("host", DomainUtils.getHost(paramString));
            }
        } else {
            localHttpPost = new HttpPost(paramString);
        }
        // A null map sends the POST with no body.
        if (paramMap != null) {
            ArrayList<BasicNameValuePair> localArrayList = new ArrayList<>();
            for (Map.Entry<String, String> localEntry : paramMap.entrySet()) {
                localArrayList
                        .add(new BasicNameValuePair((String) localEntry.getKey(), (String) localEntry
                                .getValue()));
            }
            UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(localArrayList, "UTF-8");
            localHttpPost.setEntity(localUrlEncodedFormEntity);
        }

        return localHttpPost;
    }

    public static HttpGet queryGet(String paramString) {
        String str = query(paramString);
        HttpGet localHttpGet = new HttpGet(str);
        if (!paramString.equals(str))
            localHttpGet.setHeader("host", DomainUtils.getHost(paramString));
        return localHttpGet;
    }

    public static HttpPost queryPost(String paramString) {
        String str = query(paramString);
        HttpPost localHttpPost = new HttpPost(str);
        if (!paramString.equals(str))
            localHttpPost.setHeader("host", DomainUtils.getHost(paramString));
        return localHttpPost;
    }

    public static void queryPreDomains() {
        for (Map.Entry<String, RequestStatus> entry : storeDomain.entrySet()) {
            queryAysn(entry.getKey().toString());
        }
    }

    /**
     * Rewrites a URL's host to a resolved address from the cache-aware request. Any failure
     * returns the input unchanged.
     */
    public static String querycache(String paramString) {
        try {

            if (TextUtils.isEmpty(paramString)) {
                return paramString;
            }
            // An https URL rewritten to an address would no longer match its certificate host
            // name, so it is left alone.
            if (paramString.startsWith("https")) {
                return paramString;
            }
            // Rewriting happens only when sdkConfig.isReserved() is true.
            if (!CalravikApiClient.sdkConfig.isReserved()) {
                return paramString;
            }
            String str1 = DomainUtils.getHost(paramString);
            String[] arrayOfString = dns.resolveRequest(new DnsRequest(str1));
            String str2 = null;
            if (arrayOfString != null) {
                int i = arrayOfString.length;
                str2 = null;
                if (i > 0)
                    str2 = arrayOfString[0];
            }
            // With no address the original URL is used.
            if (str2 != null) {
                String str3 = paramString.replaceFirst(str1, str2);
                return str3;
            }
            return paramString;
        } catch (Exception localException) {
        }
        return paramString;
    }

    public static String trimSpaces(String paramString) {
        while (paramString.startsWith(" "))
            paramString = paramString.substring(1, paramString.length()).trim();
        while (paramString.endsWith(" "))
            paramString = paramString.substring(0, -1 + paramString.length()).trim();
        return paramString;
    }

    /**
     * The only state. Entries keep it once inserted.
     */
    public enum RequestStatus {
        UnParse
    }
}
