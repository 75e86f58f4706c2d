/*
 * Extends the Apache HTTP client with helpers that run one request and return its body in a chosen
 * form. executeForEntity is the base step: it checks the host, runs the request and rejects any
 * status other than 200. The content, string and JSON helpers build on it in that chain, and the
 * bitmap helper builds on it directly, each adding its own decoding. executeForNothing is the only
 * helper that skips the status check and just drains the body.
 */
package com.valrelia.android.api.asynchttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valrelia.android.api.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EasyHttpClient extends DefaultHttpClient {
    public EasyHttpClient(ClientConnectionManager conman,
                          HttpParams params) {
        super(conman, params);
    }

    /**
     * Returns the body stream, wrapped when Content-Encoding names a compression. deflate is read
     * with a nowrap Inflater, which expects raw deflate data without a zlib header; gzip uses
     * GZIPInputStream. A missing, empty or other encoding returns the raw stream. The caller owns
     * the returned stream and must close it.
     */
    public InputStream executeForContent(HttpRequestBase request)
            throws IOException, HttpException {
        HttpEntity entity = executeForEntity(request);
        InputStream result = entity.getContent();
        Header header = entity.getContentEncoding();
        if (header != null) {
            String encoding = header.getValue();
            if (!TextUtils.isEmpty(encoding)) {
                if (encoding.equalsIgnoreCase("deflate")) {
                    return new InflaterInputStream(result, new Inflater(
                            true));
                }
                if (encoding.equalsIgnoreCase("gzip")) {
                    return new GZIPInputStream(result);
                }
            }
        }
        return result;
    }

    /**
     * Throws before sending when the URI has no host, for example a relative path like "/login".
     * Any Throwable from execute, including runtime errors, is rethrown as HttpException carrying
     * only the original message.
     */
    public HttpEntity executeForEntity(HttpRequestBase request)
            throws HttpException {
        HttpResponse response;
        if ((request.getURI().getHost() == null)
                || (request.getURI().getHost().isEmpty()))
            throw new HttpException("Host is invalid,host:" + request.getURI().getHost());
        try {
            response = execute(request);
        } catch (Throwable e) {
            throw new HttpException(e.getMessage());
        }
        // Only 200 counts as success, so a 201 or 204 response also throws here.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Gives the connection back to the pool, which would otherwise run dry.
            request.abort();
            // 403 gets its own exception type so callers can tell a refused request apart from
            // other HTTP failures.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                throw new HTTPFobiddenException("HTTP "
                        + response.getStatusLine().getStatusCode());
            } else {
                throw new HttpException("HTTP "
                        + response.getStatusLine().getStatusCode());
            }
        }
        return response.getEntity();
    }

    /**
     * Any status, including errors, is accepted, and the response content is discarded.
     */
    public void executeForNothing(HttpRequestBase request) throws IOException {
        // The body is read away, so the connection goes back to the pool.
        EntityUtils.consume(execute(request).getEntity());
    }

    /**
     * Reads the body line by line and appends a newline after every line. A body of "a\r\nb" comes
     * back as "a\nb\n", and an empty body as "". Bytes are decoded with the platform default
     * charset, since no charset is given to InputStreamReader. Both the reader and the stream are
     * closed even when reading fails.
     */
    public String executeForString(HttpRequestBase request)
            throws IOException, HttpException {
        InputStream stream = executeForContent(request);
        BufferedReader bfr = null;
        try {
            bfr = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            for (; ; ) {
                String line = bfr.readLine();
                if (line == null)
                    return builder.toString();
                builder.append(line);
                builder.append('\n');
            }
        } finally {
            IoUtils.closeQuietly(bfr);
            IoUtils.closeQuietly(stream);
        }
    }

    public Bitmap executeGetForBitmap(String request) throws IOException,
            HttpException {
        return executeGetForBitmap(new HttpGet(request));
    }

    /**
     * BitmapFactory.decodeStream returns null for data it cannot decode, so a 200 response with a
     * non-image body yields null rather than an exception.
     */
    public Bitmap executeGetForBitmap(HttpRequestBase request)
            throws IOException, HttpException {
        HttpEntity entity = executeForEntity(request);
        InputStream stream = entity.getContent();
        try {
            return BitmapFactory
                    .decodeStream(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public JSONObject executeGetForJSONObject(String url)
            throws IOException, HttpException, JSONException {
        return executeGetForJSONObject(new HttpGet(url));
    }

    /**
     * Only a top-level JSON object is accepted. An empty body, a top-level array or a bare value
     * such as 42 all end in JSONException. A NumberFormatException raised while tokenizing is
     * turned into JSONException too, so callers handle one type.
     */
    public JSONObject executeGetForJSONObject(HttpRequestBase request)
            throws IOException, HttpException, JSONException {
        String response = executeForString(request);
        if (TextUtils.isEmpty(response))
            throw new JSONException("empty response");
        try {
            Object value = new JSONTokener(response).nextValue();
            if (JSONObject.class.isInstance(value))
                return (JSONObject) value;
        } catch (NumberFormatException e) {
            throw new JSONException("NumberFormatException "
                    + e.getMessage());
        }
        throw new JSONException("failed to parse response");
    }
}
