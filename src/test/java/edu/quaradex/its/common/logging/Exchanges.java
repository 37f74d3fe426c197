package edu.quaradex.its.common.logging;

import edu.quaradex.its.common.logging.strategy.LogStrategy;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;

/**
 * Test helpers: echo exchanges over 127.0.0.1, the counters read through the platform MBean
 * server, and a LogStrategyFactory that keeps every message logged.
 */
public class Exchanges {
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Every message logged through Exchanges.LOG, in order. */
    public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

    public static final LogStrategyFactory LOG = new LogStrategyFactory() {
        public LogStrategy getLogStrategy(Class c) {
            return getLogStrategy(c.getName());
        }

        public LogStrategy getLogStrategy(final String name) {
            return new LogStrategy() {
                public void log(Object o) {
                    LOGGED.add(name + ": " + o);
                }

                public void log(Object o, Throwable t) {
                    log(o);
                }

                public boolean isEnabled() {
                    return true;
                }

                public void trace(String header) {
                }
            };
        }
    };

    /** A client sends the text over classic sockets, the server echoes it; returns the server port. */
    public static int classicEcho(String text) throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
             Socket client = new Socket(LOOPBACK, server.getLocalPort());
             Socket accepted = server.accept()) {
            client.getOutputStream().write(text.getBytes("US-ASCII"));
            byte[] b = new byte[text.length()];
            accepted.getInputStream().read(b);
            accepted.getOutputStream().write(b);
            client.getInputStream().read(b);
            return server.getLocalPort();
        }
    }

    /** The same exchange over blocking channels; returns the server port. */
    public static int channelEcho(String text) throws IOException {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(LOOPBACK, 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel accepted = server.accept()) {
            client.write(ByteBuffer.wrap(text.getBytes("US-ASCII")));
            ByteBuffer b = ByteBuffer.allocate(text.length());
            accepted.read(b);
            b.flip();
            accepted.write(b);
            b.clear();
            client.read(b);
            return server.socket().getLocalPort();
        }
    }

    /** An attribute of the SocketStatistics MBean of role "client" or "server" on that port. */
    public static Object counter(String role, int port, String attribute) throws Exception {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(statistics(role, port), attribute);
    }

    public static ObjectName statistics(String role, int port) throws Exception {
        return new ObjectName("edu.quaradex.its.common.logging:type=SocketStatistics,role=" + role + ",serverPort="
                + port + ",remoteHostName=" + LOOPBACK.getHostName());
    }
}
