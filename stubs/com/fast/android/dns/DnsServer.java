// Stand-in for the fast DNS library's DnsServer: one source of address answers.
package com.fast.android.dns;

import java.io.IOException;

public interface DnsServer {
    /** Returns IPv4/IPv6 address strings; an empty array when the name has none. */
    String[] query(DnsRequest request) throws IOException;
}
