/*
 * Checks channels created through the registered logging provider. It covers a gathering write
 * followed by a scattering read with an offset and length, whose log entry must dump only the
 * newly read bytes. It also covers a channel's socket adaptor, whose stream traffic is logged and
 * counted under the server port, and SocketChannel.open called from a thread with a short call
 * stack. Each test reads the last entry of LOGGED, so the read under test must be the most recent
 * logged event.
 */
package edu.quaradex.its.common.logging.nio;

import static edu.quaradex.its.common.logging.Exchanges.LOG;
import static edu.quaradex.its.common.logging.Exchanges.LOGGED;
import static edu.quaradex.its.common.logging.Exchanges.LOOPBACK;
import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoggingSocketChannelTest {

    @BeforeClass
    public static void register() {
        LoggingSocketChannelSelectorProvider.register(LOG, 16);
    }

    @Test
    public void scatteringReadsAndGatheringWritesAreLoggedAndCounted() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(LOOPBACK, 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel accepted = server.accept()) {
            int port = server.socket().getLocalPort();
            // A gathering write of two four-byte buffers sends eight bytes and is expected to
            // count as a single write.
            client.write(new ByteBuffer[] {ByteBuffer.wrap("abcd".getBytes()), ByteBuffer.wrap("efgh".getBytes())});

            // The first buffer already holds "XY", which this read must not dump
            ByteBuffer first = ByteBuffer.allocate(6).put("XY".getBytes());
            ByteBuffer[] dsts = {ByteBuffer.allocate(1), first, ByteBuffer.allocate(8)};
            // Offset 1 and length 2 skip dsts[0]: four bytes land in first and the other four in
            // the eight-byte buffer, for 4 + 4 = 8.
            assertEquals(8, accepted.read(dsts, 1, 2));

            String read = LOGGED.get(LOGGED.size() - 1);
            // Log entries are named after the logging class, then the role, then the server port.
            assertTrue(read, read.startsWith(LoggingSocketChannel.class.getName() + ".server." + port + "."));
            assertTrue(read, read.contains("|abcdefgh"));
            // The hex dump is expected to group the bytes four at a time, so "abcd" and "efgh"
            // appear as two groups.
            assertTrue(read, read.contains("61626364 65666768"));
            // The bytes before first's starting position were not part of this read, so they must
            // not be dumped.
            assertFalse(read, read.contains("XY"));
            assertEquals(1, counter("server", port, "ReadCount"));
            assertEquals(8L, counter("server", port, "ReadBytes"));
            assertEquals(1, counter("client", port, "WriteCount"));
            assertEquals(8L, counter("client", port, "WriteBytes"));
        }
    }

    @Test
    public void channelSocketsBindAcceptAndLogTheirStreams() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Binding goes through the socket adaptor rather than the channel's own bind.
            server.socket().bind(new InetSocketAddress(LOOPBACK, 0));
            int port = server.socket().getLocalPort();
            try (SocketChannel client = SocketChannel.open(new InetSocketAddress(LOOPBACK, port));
                 Socket accepted = server.socket().accept()) {
                assertTrue(accepted.getChannel() instanceof LoggingSocketChannel);
                assertSame(client, client.socket().getChannel());
                // Writing through the adaptor's output stream goes through the channel.
                client.socket().getOutputStream().write("pong".getBytes());
                assertEquals(4, accepted.getInputStream().read(new byte[4]));

                String read = LOGGED.get(LOGGED.size() - 1);
                // Stream reads are logged under the LoggingSocket name, not LoggingSocketChannel
                // as direct channel reads are.
                assertTrue(read, read.startsWith(LoggingSocket.class.getName() + ".server." + port + "."));
                assertTrue(read, read.contains("706f6e67"));
                assertEquals(1, counter("server", port, "ReadCount"));
                assertEquals(4L, counter("client", port, "WriteBytes"));

                accepted.close();
                // Closing the adaptor socket also closes its channel.
                assertFalse(accepted.getChannel().isOpen());
            }
        }
    }

    /** Called straight from a thread's run, as from main, SocketChannel.open leaves three frames. */
    @Test
    public void socketChannelOpensFromAShortStack() throws Exception {
        // The thread stores either the opened channel or whatever it threw, so the assertion can
        // show a failure's cause.
        final AtomicReference<Object> opened = new AtomicReference<Object>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The call sits directly in run, so only a few frames lie below
                    // SocketChannel.open.
                    opened.set(SocketChannel.open());
                } catch (Throwable t) {
                    opened.set(t);
                }
            }
        };
        thread.start();
        thread.join();
        // String.valueOf puts the stored exception, or the wrong object, into the failure message.
        assertTrue(String.valueOf(opened.get()), opened.get() instanceof LoggingSocketChannel);
    }
}
