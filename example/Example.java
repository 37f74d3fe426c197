import edu.quaradex.its.common.logging.net.LoggingSocketImplFactory;
import edu.quaradex.its.common.logging.nio.LoggingSocketChannelSelectorProvider;
import edu.quaradex.its.common.logging.strategy.Log4jLogStrategyFactory;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registers both factories with the log4j strategy, makes one classic socket exchange and one NIO
 * exchange through a Selector over 127.0.0.1, and prints the log and the counters.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // BasicConfigurator sends log4j output to the console. DEBUG on the logging package shows
        // the DEBUG messages, while TRACE stacks stay off because DEBUG is below TRACE.
        BasicConfigurator.configure();
        Logger.getLogger("edu.quaradex.its.common.logging").setLevel(Level.DEBUG);
        LoggingSocketImplFactory.register(new Log4jLogStrategyFactory(), 16);
        LoggingSocketChannelSelectorProvider.register(new Log4jLogStrategyFactory(), 16);

        // Classic sockets: the client sends a line, the server echoes it.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket accepted = server.accept()) {
            client.getOutputStream().write("hello, classic\n".getBytes("US-ASCII"));
            byte[] b = new byte[64];
            // One read returns whatever has arrived, up to the 15 bytes of the line, and the echo
            // writes back exactly those n bytes.
            int n = accepted.getInputStream().read(b);
            accepted.getOutputStream().write(b, 0, n);
            client.getInputStream().read(b);
        }

        // NIO: a non-blocking server on a Selector echoes what a blocking client channel sends.
        try (Selector selector = Selector.open();
             ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            // A channel must be non-blocking before it can be registered with a Selector.
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
            // The client channel stays blocking, so its read below waits for the echo.
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
                client.write(ByteBuffer.wrap("hello, nio\n".getBytes("US-ASCII")));
                ByteBuffer echoed = ByteBuffer.allocate(64);
                // position() counts the echoed bytes the client has read, so the loop ends after
                // the first read that returns at least one byte.
                while (echoed.position() == 0) {
                    selector.select();
                    for (SelectionKey key : selector.selectedKeys()) {
                        if (key.isAcceptable()) {
                            SocketChannel accepted = ((ServerSocketChannel) key.channel()).accept();
                            accepted.configureBlocking(false);
                            // The first round handles OP_ACCEPT; the 11 bytes the client sent then
                            // make this connection readable in a later round.
                            accepted.register(selector, SelectionKey.OP_READ);
                        } else if (key.isReadable()) {
                            ByteBuffer buf = ByteBuffer.allocate(64);
                            ((SocketChannel) key.channel()).read(buf);
                            // flip limits the buffer to the bytes just read, so the write echoes
                            // only those.
                            buf.flip();
                            ((SocketChannel) key.channel()).write(buf);
                            // This blocks until the echo arrives, which moves echoed.position()
                            // past 0.
                            client.read(echoed);
                        }
                    }
                    // select() does not clear the selected set, so a handled key would come back
                    // in the next round without this.
                    selector.selectedKeys().clear();
                }
            }
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The trailing * in the pattern matches MBeans with any further key properties.
        for (ObjectName name : mbs.queryNames(new ObjectName("edu.quaradex.its.common.logging:type=SocketStatistics,*"), null)) {
            System.out.println(name + ": reads " + mbs.getAttribute(name, "ReadCount") + " (" + mbs.getAttribute(name, "ReadBytes")
                    + " bytes), writes " + mbs.getAttribute(name, "WriteCount") + " (" + mbs.getAttribute(name, "WriteBytes") + " bytes)");
        }
    }
}
