/*
 * Exercises selectors and channels opened after the logging selector provider is registered. One
 * test runs a non-blocking echo loop serving two clients and checks the key set and server
 * counters afterwards. Another checks that cancelled keys leave the key set only at the next
 * selection, and that closing the selector invalidates and deregisters the rest. A third checks
 * that wakeup frees a thread blocked in select. Registration happens once in @BeforeClass, before
 * any test opens a channel.
 */
package edu.quaradex.its.common.logging.nio;

import static edu.quaradex.its.common.logging.Exchanges.LOG;
import static edu.quaradex.its.common.logging.Exchanges.LOOPBACK;
import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoggingSelectorTest {

    @BeforeClass
    public static void register() {
        LoggingSocketChannelSelectorProvider.register(LOG, 16);
    }

    @Test(timeout = 10000)
    public void nonBlockingEchoServerServesTwoClients() throws Exception {
        // Both clients connect in blocking mode while the server channel is still blocking; the
        // connections wait in the listen backlog until the select loop accepts them.
        try (Selector selector = Selector.open();
             ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(LOOPBACK, 0));
             SocketChannel one = SocketChannel.open(server.getLocalAddress());
             SocketChannel two = SocketChannel.open(server.getLocalAddress())) {
            int port = server.socket().getLocalPort();
            // A channel must be non-blocking before it can be registered with a selector,
            // otherwise register throws IllegalBlockingModeException.
            server.configureBlocking(false);
            SelectionKey serverKey = server.register(selector, SelectionKey.OP_ACCEPT, "acceptor");
            assertSame(server, serverKey.channel());
            assertSame(selector, serverKey.selector());
            // The messages are written before either connection is accepted and wait in the socket
            // buffers until the accepted channels read them.
            one.write(ByteBuffer.wrap("one".getBytes()));
            two.write(ByteBuffer.wrap("two".getBytes()));

            int echoed = 0;
            // "one" and "two" make six bytes, so the loop ends once both have been echoed back in
            // full.
            while (echoed < 6) {
                assertTrue(selector.select(10000) > 0);
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
                    SelectionKey key = it.next();
                    // A selected key stays in the selected set until removed, so without this it
                    // would be handled again on the next select and the empty check after the loop
                    // would fail.
                    it.remove();
                    if (key.isAcceptable()) {
                        assertEquals("acceptor", key.attachment());
                        SocketChannel accepted = ((ServerSocketChannel) key.channel()).accept();
                        accepted.configureBlocking(false);
                        accepted.register(selector, SelectionKey.OP_READ);
                    } else if (key.isReadable()) {
                        SocketChannel channel = (SocketChannel) key.channel();
                        // Sixteen bytes is more than either three-byte message, so one read is
                        // expected to take a whole message.
                        ByteBuffer b = ByteBuffer.allocate(16);
                        channel.read(b);
                        b.flip();
                        // flip sets the limit to the bytes just read, and write returns how many
                        // of them went back out.
                        echoed += channel.write(b);
                        // Nothing more has come: a non-blocking read returns at once
                        assertEquals(0, channel.read(ByteBuffer.allocate(16)));
                    }
                }
            }
            assertTrue(selector.selectedKeys().isEmpty());
            // Three keys: the server's and one for each accepted channel; the blocking client
            // channels are never registered.
            assertEquals(3, selector.keys().size());
            // Both accepted connections share the server port, so their reads add up to 3 + 3 = 6
            // bytes.
            assertEquals(6L, counter("server", port, "ReadBytes"));
            assertEquals(6L, counter("server", port, "WriteBytes"));
        }
    }

    @Test
    public void cancelledKeysLeaveAtTheNextSelectAndClosingDeregistersAll() throws Exception {
        // The selector is not in the try block because the test closes it part-way through.
        Selector selector = Selector.open();
        try (ServerSocketChannel closed = ServerSocketChannel.open();
             ServerSocketChannel open = ServerSocketChannel.open()) {
            closed.configureBlocking(false);
            open.configureBlocking(false);
            SelectionKey closedKey = closed.register(selector, SelectionKey.OP_ACCEPT);
            SelectionKey openKey = open.register(selector, SelectionKey.OP_ACCEPT);
            // Closing a channel cancels its keys, but a cancelled key stays in the selector's key
            // set until the next selection operation.
            closed.close();
            assertFalse(closedKey.isValid());
            assertTrue(selector.keys().contains(closedKey));
            // selectNow is a selection operation, so it drops the cancelled key.
            selector.selectNow();
            assertFalse(selector.keys().contains(closedKey));
            assertTrue(selector.keys().contains(openKey));

            // Closing the selector invalidates every key still registered with it and deregisters
            // the channels.
            selector.close();
            assertFalse(openKey.isValid());
            assertNull(open.keyFor(selector));
            // Switching back to blocking mode is allowed only for a channel with no registrations,
            // so this call succeeding confirms the deregistration.
            open.configureBlocking(true);
        }
    }

    @Test(timeout = 10000)
    public void wakeupEndsABlockedSelect() throws Exception {
        try (final Selector selector = Selector.open()) {
            Thread selecting = new Thread() {
                @Override
                public void run() {
                    try {
                        // select with no timeout blocks until a channel is ready, the thread is
                        // interrupted, or wakeup is called.
                        selector.select();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            };
            selecting.start();
            // The pause gives the thread time to enter select; a wakeup that arrives first still
            // makes the next select return at once.
            Thread.sleep(200);
            selector.wakeup();
            // If wakeup had no effect, join would hang and the ten-second timeout would fail the
            // test.
            selecting.join();
        }
    }
}
