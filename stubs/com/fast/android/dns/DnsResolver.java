// Stand-in for the fast DNS library's DnsResolver: asks its servers in turn, with a 10-minute cache.
package com.fast.android.dns;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class DnsResolver {
    private static final long CACHE_MILLIS = 10 * 60 * 1000L;

    private final NetworkInfo network;
    private final DnsServer[] servers;
    private final ConcurrentHashMap<String, Cached> cache = new ConcurrentHashMap<String, Cached>();

    private static final class Cached {
        final String[] answer;
        final long time;

        Cached(String[] answer, long time) {
            this.answer = answer;
            this.time = time;
        }
    }

    public DnsResolver(NetworkInfo network, DnsServer[] servers) {
        this.network = network;
        this.servers = servers.clone();
    }

    public String[] resolve(String hostname) throws IOException {
        DnsRequest request = new DnsRequest(hostname);
        IOException last = null;
        for (DnsServer server : servers) {
            try {
                String[] answer = server.query(request);
                if (answer != null && answer.length > 0) {
                    return answer;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        throw new UnknownHostException(hostname);
    }

    public String[] resolveRequest(DnsRequest request) throws IOException {
        String hostname = request.hostname;
        Cached cached = cache.get(hostname);
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.time < CACHE_MILLIS) {
            return cached.answer.clone();
        }
        String[] answer = resolve(hostname);
        cache.put(hostname, new Cached(answer.clone(), now));
        return answer;
    }
}
