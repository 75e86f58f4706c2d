// Stand-in for the fast DNS library's DnsThreadPool: a small fixed pool of daemon threads.
package com.fast.android.dns.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DnsThreadPool {
    private static final DnsThreadPool INSTANCE = new DnsThreadPool();

    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "dns-pool");
            t.setDaemon(true);
            return t;
        }
    });

    public static DnsThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }
}
