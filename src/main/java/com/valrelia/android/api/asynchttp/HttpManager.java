/*
 * Builds Apache HTTP clients that share one lazily created set of default parameters and one
 * thread-safe connection manager. Static helpers run a single request through a newly built
 * client. ensureDefaults runs before any shared client is made, and it builds the parameters
 * before the manager because the manager is constructed from them. An EasyHttpClient built with a
 * Context gets a persistent cookie store. createCustomClient stands apart, making a plain client
 * with its own pool and timeouts.
 */
package com.valrelia.android.api.asynchttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP通信管理类
 *
 */
public class HttpManager {

    /**
     * Default user agent, "Mozilla/5.0 GameSDK", used whenever none is supplied.
     */
    public static final String CALRAVIK_HTTP_UA_DROID = "Mozilla/5.0" + " "
            + "GameSDK";
    public static final String TAG = HttpManager.class.getName();
    /**
     * Shared by every EasyHttpClient made through createClient unless a manager is passed in, so
     * they all draw from the same connection pool.
     */
    public static ClientConnectionManager sDefaultClientManager;
    public static HttpParams sDefaultParams;

    public HttpManager() {
        ensureDefaults();
    }

    /**
     * Parameters come first because getDefaultManager reads sDefaultParams; the reverse order
     * would hand the manager null. A field left null by a failure is retried on the next call.
     */
    private static void ensureDefaults() {
        if (sDefaultParams == null) {
            sDefaultParams = HttpManager.getDefaultParams(null);
        }
        if (sDefaultClientManager == null) {
            sDefaultClientManager = HttpManager.getDefaultManager();
        }
    }

    public static EasyHttpClient createClient(Context context) {
        ensureDefaults();
        return createClient(context, sDefaultClientManager,
                sDefaultParams);
    }

    /**
     * Builds new parameters carrying this user agent but still uses the shared connection manager.
     */
    public static EasyHttpClient createClient(Context context,
                                              String userAgent) {
        ensureDefaults();
        return createClient(context, sDefaultClientManager,
                getDefaultParams(userAgent));
    }

    /**
     * Returns null if building the client or its cookie store throws, and the error is only
     * logged. Without a Context, no persistent cookie store is attached.
     */
    public static EasyHttpClient createClient(Context context,
                                              ClientConnectionManager manager,
                                              HttpParams params) {
        ensureDefaults();
        EasyHttpClient client = null;
        try {
            client = new EasyHttpClient(
                    manager, params);
            if (context != null) {
                client.setCookieStore(new PersistentCookieStore(
                        context));
            }
        } catch (Throwable e) {
            LogUtils.printThrowableStackTrace(e, false);
        }
        return client;
    }

    public static EasyHttpClient createClient(Context context,
                                              HttpParams params) {
        ensureDefaults();
        return createClient(context, sDefaultClientManager,
                params);
    }

    /**
     * Builds a standalone client. timeout, in milliseconds, applies to both connecting and
     * reading, so 5000 gives five seconds each. Its own pool allows 50 connections in total and 4
     * per route. Stale connections are checked before reuse, and Nagle's algorithm is turned off.
     * Returns null on any failure.
     */
    public static HttpClient createCustomClient(int timeout) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
            HttpProtocolParams.setUserAgent(httpParams,
                    CALRAVIK_HTTP_UA_DROID);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
            HttpClientParams.setRedirecting(httpParams, true);
            ConnManagerParams.setMaxTotalConnections(httpParams, 50);
            ConnPerRouteBean connPerRoute = new ConnPerRouteBean();
            connPerRoute.setDefaultMaxPerRoute(4);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams,
                    connPerRoute);
            // Register standard protocols.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory
                    .getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry);
            return new DefaultHttpClient(manager, httpParams);
        } catch (Throwable ex) {
            LogUtils.printThrowableStackTrace(ex, false);
        }
        return null;
    }

    /**
     * Returns null when no client can be built.
     */
    public static Bitmap executeForBitmap(Context context,
                                          HttpRequestBase request) throws IOException,
            HttpException {
        if (createClient(context) != null)
            return createClient(context).executeGetForBitmap(
                    request);
        return null;
    }

    public static EasyHttpClient executeForClient(Context context) {
        return createClient(context);
    }

    public static InputStream executeForContent(Context context,
                                                HttpRequestBase request) throws IOException,
            HttpException {
        return executeForContent(context, request,
                 Long.MAX_VALUE);
    }

    /**
     * The caller must close the returned stream; a null return means no client could be built.
     */
    public static InputStream executeForContent(Context context,
                                                HttpRequestBase request, long paramLong)
            throws IOException, HttpException {
        EasyHttpClient client = createClient(context);
        if (client != null)
            return client
                    .executeForContent(request);
        return null;
    }

    /**
     * Any status code is accepted, and the body is drained and discarded.
     */
    public static void executeForNothing(Context context,
                                         HttpRequestBase request) throws IOException {
        createClient(context)
                .executeForNothing(request);
    }

    /**
     * An empty string means either an empty body or that no client could be built; the two cases
     * cannot be told apart.
     */
    public static String executeForString(Context context,
                                          HttpRequestBase request) throws IOException,
            HttpException {
        EasyHttpClient client = createClient(context);
        if (client != null)
            return client
                    .executeForString(request);
        return "";
    }

    /**
     * Registers plain http on port 80 and https on port 443 with the default SSL socket factory.
     * The pool is built from sDefaultParams, which must already be set. Returns null on failure.
     */
    public static ClientConnectionManager getDefaultManager() {
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
            return new ThreadSafeClientConnManager(
                    sDefaultParams, schemeRegistry);
        } catch (Throwable e) {
            LogUtils.printThrowableStackTrace(e, false);
        }
        return null;
    }

    /**
     * Each call returns a new parameter set: HTTP/1.1, UTF-8 content, 10-second connect and read
     * timeouts, an 8 KB socket buffer, redirects followed, browser-compatible cookies and no
     * stale-connection check.
     */
    public static HttpParams getDefaultParams(String userAgent) {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params,
                HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setStaleCheckingEnabled(params,
                false);
        HttpConnectionParams.setConnectionTimeout(params,
                10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);
        HttpClientParams.setCookiePolicy(params,
                CookiePolicy.BROWSER_COMPATIBILITY);
        // A null or empty user agent falls back to CALRAVIK_HTTP_UA_DROID.
        if (TextUtils.isEmpty(userAgent))
            userAgent = CALRAVIK_HTTP_UA_DROID;
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }
}
