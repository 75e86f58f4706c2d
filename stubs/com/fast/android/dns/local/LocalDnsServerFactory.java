// Stand-in for the fast DNS library's LocalDnsServerFactory: a DnsServer backed by the system resolver.
package com.fast.android.dns.local;

import com.fast.android.dns.DnsRequest;
import com.fast.android.dns.DnsServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class LocalDnsServerFactory {
    /** UnknownHostException (an IOException) propagates, so a DnsResolver moves on to its next server. */
    public static DnsServer createDefault() {
        return new DnsServer() {
            @Override
            public String[] query(DnsRequest request) throws IOException {
                List<String> v4 = new ArrayList<String>();
                List<String> v6 = new ArrayList<String>();
                for (InetAddress address : InetAddress.getAllByName(request.hostname)) {
                    (address instanceof Inet4Address ? v4 : v6).add(address.getHostAddress());
                }
                v4.addAll(v6);
                return v4.toArray(new String[0]);
            }
        };
    }
}
