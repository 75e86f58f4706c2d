// Stand-in for the fast DNS library's DnsRequest: the host name to look up.
package com.fast.android.dns;

public class DnsRequest {
    public final String hostname;

    public DnsRequest(String hostname) {
        this.hostname = hostname;
    }
}
