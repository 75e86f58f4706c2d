// Stand-in for the fast DNS library's NetworkInfo: a marker for the network a resolver works on.
package com.fast.android.dns;

public class NetworkInfo {
    public static final NetworkInfo defaultNetwork = new NetworkInfo();
}
