/*
 * Wraps a SocketChannel, either accepted by LoggingServerSocketChannel or opened by the provider,
 * and forwards every operation to the delegate. Reads and writes also time the delegate call in
 * milliseconds and record the duration and byte count in SocketStatistics. When the log is enabled
 * they then log a hex dump of the bytes that were moved. The log name and the statistics key are
 * both rebuilt on each call from a SocketDescription. For accepted channels that description
 * carries the local port, and for outgoing channels the remote port, together with the remote host
 * name.
 */
package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.logging.ByteBufferContainer;
import edu.quaradex.its.common.logging.HexDump;
import edu.quaradex.its.common.logging.SocketDescription;
import edu.quaradex.its.common.logging.SocketStatistics;
import edu.quaradex.its.common.logging.strategy.LogStrategy;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * dumpBytesPerLine parameter: Number of bytes to dump per line when dumping the contents of ByteBuffer arguments.
 */
class LoggingSocketChannel extends SocketChannel {
    /**
     * This is the count the delegate's read returns at end of stream; it is compared against both
     * the int and the long read results.
     */
    private static final int EOF = -1;
    /**
     * Passed to HexDump as the separator between the message and the lines of the dump.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    final SocketChannel delegate;
    /**
     * True only for channels created by LoggingServerSocketChannel.accept; the provider's
     * openSocketChannel passes false.
     */
    private final boolean fromServerSocket;
    private final int dumpBytesPerLine;
    private final LogStrategyFactory logStrategyFactory;

    LoggingSocketChannel(final SelectorProvider provider, SocketChannel delegate, int dumpBytesPerLine,
            LogStrategyFactory logStrategyFactory, boolean fromServerSocket) {
        super(provider);
        this.delegate = delegate;
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.logStrategyFactory = logStrategyFactory;
        this.fromServerSocket = fromServerSocket;
    }

    @Override
    public Socket socket() {
        // A new LoggingSocket is built on every call; it shares this channel and its settings.
        return new LoggingSocket(this, this.delegate.socket(), this.fromServerSocket, this.dumpBytesPerLine,
                this.logStrategyFactory);
    }

    @Override
    public boolean isConnected() {
        return this.delegate.isConnected();
    }

    @Override
    public boolean isConnectionPending() {
        return this.delegate.isConnectionPending();
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        // A false result means a non-blocking connect is still pending, so "starting connecting"
        // is logged and finishConnect later completes it.
        boolean connected = delegate.connect(remote);
        this.getLog().log((connected ? "connected" : "starting connecting") + " to " + remote);
        return connected;
    }

    @Override
    public boolean finishConnect() throws IOException {
        // While the connection is still pending nothing is logged; only the call that completes it
        // logs.
        boolean connected = delegate.finishConnect();
        if (connected) {
            this.getLog().log("finished connecting");
        }
        return connected;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Remember the buffer state before reading so that only the newly read bytes get dumped.
        final ByteBufferContainer beforeRead = new ByteBufferContainer(dst);
        // Only the delegate's read falls inside the timed span. Building the snapshot and logging
        // happen outside it.
        final long start = System.currentTimeMillis();
        final int read = delegate.read(dst);
        // At end of stream read is -1, and that value is passed to addRead unchanged.
        SocketStatistics.get(this.getSocketDescription()).addRead(System.currentTimeMillis() - start, read);

        LogStrategy log = this.getLog();
        // EOF is logged without checking isEnabled. The dump branch checks it first, so the hex
        // dump is built only when logging is on.
        if (read == EOF) {
            log.log("read EOF from " + this.remoteAddress());
        } else if (log.isEnabled()) {
            // The single buffer is wrapped in a one-element array with offset 0 and length 1, so
            // it can be combined with the earlier snapshot.
            log.log("read " + read + " bytes from " + this.remoteAddress() + HexDump.valueOf(LINE_SEP,
                    this.dumpBytesPerLine,
                    new ByteBufferContainer(beforeRead, new ByteBuffer[] {dst}, 0, 1)));
        }
        return read;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        // The snapshot covers only dsts[offset] through dsts[offset + length - 1], the same range
        // the delegate reads into.
        final ByteBufferContainer beforeRead = new ByteBufferContainer(dsts, offset, length);
        final long start = System.currentTimeMillis();
        final long read = delegate.read(dsts, offset, length);
        SocketStatistics.get(this.getSocketDescription()).addRead(System.currentTimeMillis() - start, read);

        LogStrategy log = this.getLog();
        if (read == EOF) {
            log.log("read EOF from " + this.remoteAddress());
        } else if (log.isEnabled()) {
            log.log("read " + read + " bytes from " + this.remoteAddress()
                    + HexDump.valueOf(LINE_SEP, this.dumpBytesPerLine, new ByteBufferContainer(beforeRead, dsts,
                            offset, length)));
        }
        return read;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // The snapshot is taken before the delegate consumes src. The log line can then report a
        // partial non-blocking write, for example "wrote 100 of 300 bytes".
        final ByteBufferContainer dump = new ByteBufferContainer(src);
        final long start = System.currentTimeMillis();
        final int written = this.delegate.write(src);
        SocketStatistics.get(this.getSocketDescription()).addWrite(System.currentTimeMillis() - start,
                written);

        LogStrategy log = this.getLog();
        if (log.isEnabled()) {
            log.log("wrote " + written + " of " + dump.remaining() + " bytes to " + this.remoteAddress()
                    + HexDump.valueOf(LINE_SEP, this.dumpBytesPerLine, dump));
        }
        return written;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        // Same as the single-buffer write, but over srcs[offset] through srcs[offset + length -
        // 1].
        final ByteBufferContainer dump = new ByteBufferContainer(srcs, offset, length);
        final long start = System.currentTimeMillis();
        final long written = this.delegate.write(srcs, offset, length);
        SocketStatistics.get(this.getSocketDescription()).addWrite(System.currentTimeMillis() - start,
                written);

        LogStrategy log = this.getLog();
        if (log.isEnabled()) {
            log.log("wrote " + written + " of " + dump.remaining() + " bytes to " + this.remoteAddress()
                    + HexDump.valueOf(LINE_SEP, this.dumpBytesPerLine, dump));
        }
        return written;
    }

    /**
     * Closing the wrapper closes the underlying channel too.
     */
    @Override
    public void implCloseSelectableChannel() throws IOException {
        this.delegate.close();
    }

    @Override
    public void implConfigureBlocking(boolean block) throws IOException {
        this.delegate.configureBlocking(block);
    }

    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        this.delegate.bind(local);
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        this.delegate.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return this.delegate.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return this.delegate.supportedOptions();
    }

    @Override
    public SocketChannel shutdownInput() throws IOException {
        this.delegate.shutdownInput();
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() throws IOException {
        this.delegate.shutdownOutput();
        return this;
    }

    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return this.delegate.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() throws IOException {
        return this.delegate.getLocalAddress();
    }

    private LogStrategy getLog() throws IOException {
        // Each socket gets its own log name, made of this class name, a dot and the socket
        // description. A factory can therefore route logging per connection.
        final String name = this.getClass().getName() + "." + this.getSocketDescription();
        return this.logStrategyFactory.getLogStrategy(name);
    }

    private SocketDescription getSocketDescription() throws IOException {
        // Example: a server listening on port 8080 accepts a client from port 51234, and that
        // channel is described by 8080. A client channel connecting to port 443 is described by
        // 443.
        final InetSocketAddress significantAddress = this.fromServerSocket ? this.localAddress() : this.remoteAddress();
        // InetAddress.getHostName may perform a reverse name lookup, and this runs on every log
        // and statistics call.
        return new SocketDescription(this.fromServerSocket, significantAddress.getPort(), this.getRemoteHostName());
    }

    private InetSocketAddress localAddress() throws IOException {
        return (InetSocketAddress) Delegation.delegateProtectedMethod(this.delegate, "localAddress", new Class[0],
                new Object[0]);
    }

    /**
     * Package-private, so other classes in this package can get the peer's host name.
     */
    String getRemoteHostName() throws IOException {
        return remoteAddress().getAddress().getHostName();
    }

    /**
     * The result of the delegate's remoteAddress method is reached through Delegation and cast to
     * InetSocketAddress.
     */
    private InetSocketAddress remoteAddress() throws IOException {
        return (InetSocketAddress) Delegation.delegateProtectedMethod(this.delegate, "remoteAddress", new Class[0],
                new Object[0]);
    }
}
