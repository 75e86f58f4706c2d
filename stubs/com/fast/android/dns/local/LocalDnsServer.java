// Stand-in for the fast DNS library's LocalDnsServer: one A-record query over UDP to a given DNS server.
package com.fast.android.dns.local;

import com.fast.android.dns.DnsRequest;
import com.fast.android.dns.DnsServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class LocalDnsServer implements DnsServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final InetAddress serverAddress;
    private final int timeoutMillis;

    public LocalDnsServer(InetAddress serverAddress) {
        this(serverAddress, 3000);
    }

    public LocalDnsServer(InetAddress serverAddress, int timeoutMillis) {
        this.serverAddress = serverAddress;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String[] query(DnsRequest request) throws IOException {
        int id = RANDOM.nextInt(0x10000);
        ByteBuffer out = ByteBuffer.allocate(512);
        out.putShort((short) id).putShort((short) 0x0100); // recursion desired
        out.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (String label : request.hostname.split("\\.")) {
            byte[] bytes = label.getBytes(Charset.forName("US-ASCII"));
            if (bytes.length == 0) {
                continue;
            }
            if (bytes.length > 63) {
                throw new IOException("label too long: " + label);
            }
            out.put((byte) bytes.length).put(bytes);
        }
        out.put((byte) 0).putShort((short) 1).putShort((short) 1); // type A, class IN

        byte[] in = new byte[1500];
        DatagramPacket response = new DatagramPacket(in, in.length);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeoutMillis);
            socket.send(new DatagramPacket(out.array(), out.position(), serverAddress, 53));
            socket.receive(response);
        } finally {
            socket.close();
        }
        try {
            return parse(ByteBuffer.wrap(in, 0, response.getLength()), id);
        } catch (RuntimeException e) {
            throw new IOException("malformed DNS response", e);
        }
    }

    private static String[] parse(ByteBuffer buf, int id) throws IOException {
        if ((buf.getShort() & 0xffff) != id) {
            throw new IOException("DNS response id mismatch");
        }
        int rcode = buf.getShort() & 0x0f;
        int qdCount = buf.getShort() & 0xffff;
        int anCount = buf.getShort() & 0xffff;
        buf.position(12);
        if (rcode == 3) {
            return new String[0]; // NXDOMAIN: the name has no addresses
        }
        if (rcode != 0) {
            throw new IOException("DNS error rcode " + rcode);
        }
        for (int i = 0; i < qdCount; i++) {
            skipName(buf);
            buf.position(buf.position() + 4);
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < anCount; i++) {
            skipName(buf);
            int type = buf.getShort() & 0xffff;
            buf.position(buf.position() + 6); // class, ttl
            int length = buf.getShort() & 0xffff;
            if (type == 1 && length == 4) {
                result.add((buf.get() & 0xff) + "." + (buf.get() & 0xff) + "." + (buf.get() & 0xff) + "." + (buf.get() & 0xff));
            } else {
                buf.position(buf.position() + length);
            }
        }
        return result.toArray(new String[0]);
    }

    private static void skipName(ByteBuffer buf) {
        while (true) {
            int len = buf.get() & 0xff;
            if (len == 0) {
                return;
            }
            if ((len & 0xc0) == 0xc0) { // compression pointer ends the name
                buf.get();
                return;
            }
            buf.position(buf.position() + len);
        }
    }
}
