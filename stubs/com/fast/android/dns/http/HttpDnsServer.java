// Stand-in for the fast DNS library's HttpDnsServer: asks an HTTP DNS service for a name's addresses.
package com.fast.android.dns.http;

import com.fast.android.dns.DnsRequest;
import com.fast.android.dns.DnsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpDnsServer implements DnsServer {
    private final String serviceHost;
    private final String accountId;

    public HttpDnsServer(String serviceHost, String accountId) {
        this.serviceHost = serviceHost;
        this.accountId = accountId;
    }

    @Override
    public String[] query(DnsRequest request) throws IOException {
        URL url = new URL("http://" + serviceHost + "/d?dn=" + URLEncoder.encode(request.hostname, "UTF-8")
                + "&id=" + URLEncoder.encode(accountId, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP DNS status " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
            }
            List<String> result = new ArrayList<String>();
            for (String item : body.toString("UTF-8").split("[,;\\s]+")) {
                if (item.matches("\\d{1,3}(\\.\\d{1,3}){3}") || item.matches("[0-9a-fA-F:]*:[0-9a-fA-F:]*")) {
                    result.add(item);
                }
            }
            return result.toArray(new String[0]);
        } finally {
            conn.disconnect();
        }
    }
}
