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
     * Resolves to "Mozilla/5.0 GameSDK". Used whenever no other user agent is given.
     */
    public static final String CALRAVIK_HTTP_UA_DROID = "Mozilla/5.0" + " "
            + "GameSDK";
    public static final String TAG = HttpManager.class.getName();
    /**
     * Built lazily once, then shared by every client from createClient.
     */
    public static ClientConnectionManager sDefaultClientManager;
    public static HttpParams sDefaultParams;

    public HttpManager() {
        ensureDefaults();
    }

    /**
     * Params must be built before the manager, because getDefaultManager passes sDefaultParams to
     * ThreadSafeClientConnManager. Reversing the order would build the manager with null params.
     */
    private static void ensureDefaults() {
        if (sDefaultParams == null) {
            sDefaultParams = HttpManager.getDefaultParams(null);
        }
        if (sDefaultClientManager == null) {
            sDefaultClientManager = HttpManager.getDefaultManager();
        }
    }

    public static EasyHttpClient createClient(Context paramContext) {
        ensureDefaults();
        return createClient(paramContext, sDefaultClientManager,
                sDefaultParams);
    }

    /**
     * Builds fresh params with the given user agent but still uses the shared connection pool.
     */
    public static EasyHttpClient createClient(Context paramContext,
                                              String paramString) {
        ensureDefaults();
        return createClient(paramContext, sDefaultClientManager,
                getDefaultParams(paramString));
    }

    /**
     * Returns null if construction fails, so callers must check.
     */
    public static EasyHttpClient createClient(Context paramContext,
                                              ClientConnectionManager paramClientConnectionManager,
                                              HttpParams paramHttpParams) {
        ensureDefaults();
        EasyHttpClient localEasyHttpClient = null;
        try {
            localEasyHttpClient = new EasyHttpClient(
                    paramClientConnectionManager, paramHttpParams);
            // Cookies are persisted only when a Context is given; otherwise the client keeps the
            // default in-memory store.
            if (paramContext != null) {
                localEasyHttpClient.setCookieStore(new PersistentCookieStore(
                        paramContext));
            }
        } catch (Throwable localThrowable) {
            LogUtils.printThrowableStackTrace(localThrowable, false);
        }
        return localEasyHttpClient;
    }

    public static EasyHttpClient createClient(Context paramContext,
                                              HttpParams paramHttpParams) {
        ensureDefaults();
        return createClient(paramContext, sDefaultClientManager,
                paramHttpParams);
    }

    /**
     * Builds an independent client with its own pool, not the shared manager. timeout is in
     * milliseconds and applies to both connect and read. Returns null on any failure.
     */
    public static HttpClient createCustomClient(int timeout) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter("http.protocol.handle-redirects", true);
            HttpProtocolParams.setUserAgent(httpParams,
                    CALRAVIK_HTTP_UA_DROID);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            // Stale checking is on here, unlike the shared default params.
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
            HttpClientParams.setRedirecting(httpParams, true);
            // This pool allows 50 connections in total and 4 per route.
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
    public static Bitmap executeForBitmap(Context paramContext,
                                          HttpRequestBase paramHttpRequestBase) throws IOException,
            HttpException {
        if (createClient(paramContext) != null)
            return createClient(paramContext).executeGetForBitmap(
                    paramHttpRequestBase);
        return null;
    }

    public static EasyHttpClient executeForClient(Context paramContext) {
        return createClient(paramContext);
    }

    public static InputStream executeForContent(Context paramContext,
                                                HttpRequestBase paramHttpRequestBase) throws IOException,
            HttpException {
        return executeForContent(paramContext, paramHttpRequestBase,
                 Long.MAX_VALUE);
    }

    public static InputStream executeForContent(Context paramContext,
                                                HttpRequestBase paramHttpRequestBase, long paramLong)
            throws IOException, HttpException {
        EasyHttpClient localEasyHttpClient = createClient(paramContext);
        if (localEasyHttpClient != null)
            return localEasyHttpClient
                    .executeForContent(paramHttpRequestBase);
        return null;
    }

    public static void executeForNothing(Context paramContext,
                                         HttpRequestBase paramHttpRequestBase) throws IOException {
        createClient(paramContext)
                .executeForNothing(paramHttpRequestBase);
    }

    public static String executeForString(Context paramContext,
                                          HttpRequestBase paramHttpRequestBase) throws IOException,
            HttpException {
        EasyHttpClient localEasyHttpClient = createClient(paramContext);
        if (localEasyHttpClient != null)
            return localEasyHttpClient
                    .executeForString(paramHttpRequestBase);
        // Returns "" rather than null when no client can be built, so an empty body and a failed
        // client look the same.
        return "";
    }

    /**
     * Registers http on 80 and https on 443 with the standard SSL factory. Reads sDefaultParams,
     * so those must exist first. Returns null on failure.
     */
    public static ClientConnectionManager getDefaultManager() {
        try {
            SchemeRegistry localSchemeRegistry = new SchemeRegistry();
            localSchemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            localSchemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager localThreadSafeClientConnManager = new ThreadSafeClientConnManager(
                    sDefaultParams, localSchemeRegistry);
            return localThreadSafeClientConnManager;
        } catch (Throwable localObject) {
            LogUtils.printThrowableStackTrace(localObject, false);
        }
        return null;
    }

    /**
     * Each call builds a new params object: HTTP/1.1, UTF-8, 10 s connect and read timeouts,
     * redirects on and compatibility cookie policy.
     */
    public static HttpParams getDefaultParams(String paramString) {
        BasicHttpParams localBasicHttpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(localBasicHttpParams,
                HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(localBasicHttpParams, "UTF-8");
        // Stale checking is off for clients built on these params.
        HttpConnectionParams.setStaleCheckingEnabled(localBasicHttpParams,
                false);
        HttpConnectionParams.setConnectionTimeout(localBasicHttpParams,
                10000);
        HttpConnectionParams.setSoTimeout(localBasicHttpParams, 10000);
        HttpConnectionParams.setSocketBufferSize(localBasicHttpParams, 8192);
        HttpClientParams.setRedirecting(localBasicHttpParams, true);
        HttpClientParams.setCookiePolicy(localBasicHttpParams,
                "compatibility");
        // A null or empty user agent falls back to CALRAVIK_HTTP_UA_DROID.
        if (TextUtils.isEmpty(paramString))
            paramString = CALRAVIK_HTTP_UA_DROID;
        HttpProtocolParams.setUserAgent(localBasicHttpParams, paramString);
        return localBasicHttpParams;
    }
}
