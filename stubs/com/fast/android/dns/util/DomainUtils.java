// Stand-in for the fast DNS library's DomainUtils: extracts the host part of a URL.
package com.fast.android.dns.util;

public class DomainUtils {
    /** "http://a.b:8080/x" gives "a.b"; without a scheme the text is taken as host[:port][/path]. */
    public static String getHost(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String s = url;
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0) {
                s = s.substring(0, i);
            }
        }
        s = s.substring(s.lastIndexOf('@') + 1);
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            return end >= 0 ? s.substring(0, end + 1) : s;
        }
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }
}
