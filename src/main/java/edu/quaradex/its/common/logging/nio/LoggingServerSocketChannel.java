/*
 * Wraps a platform ServerSocketChannel so that each accepted connection is logged and handed back
 * as a LoggingSocketChannel that uses the same dump width and log factory. Binding, options,
 * addresses, closing and blocking mode are all forwarded to the delegate. The chaining setters
 * return the wrapper rather than the delegate, so callers keep talking to the logging layer. The
 * local address used in log lines comes from the delegate's localAddress method, called through
 * Delegation.
 */
package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.logging.strategy.LogStrategy;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;
import edu.quaradex.its.common.util.Reflection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

/**
 * dumpBytesPerLine parameter: Number of bytes to dump per line when dumping the contents of ByteBuffer arguments.
 */
class LoggingServerSocketChannel extends ServerSocketChannel {

    /**
     * All real I/O happens on this channel. It is package-private, unlike the other fields.
     */
    final ServerSocketChannel delegate;
    private final int dumpBytesPerLine;
    private final LogStrategyFactory logStrategyFactory;

    LoggingServerSocketChannel(final SelectorProvider provider, ServerSocketChannel delegate, int dumpBytesPerLine,
            LogStrategyFactory logStrategyFactory) {
        super(provider);
        this.delegate = delegate;
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.logStrategyFactory = logStrategyFactory;
    }

    /**
     * The log is looked up through the factory on every call instead of being stored.
     */
    private LogStrategy getLog() {
        return this.logStrategyFactory.getLogStrategy(LoggingServerSocketChannel.class);
    }

    @Override
    public ServerSocket socket() {
        // ServerSocketChannel.socket() cannot declare IOException, so a failure from the
        // LoggingServerSocket constructor is rethrown as an Error. Each call builds a new wrapper
        // around the delegate's socket.
        try {
            return new LoggingServerSocket(this.delegate.socket(), this, this.dumpBytesPerLine,
                    this.logStrategyFactory);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    @Override
    public SocketChannel accept() throws IOException {
        // Whether this blocks depends on the delegate's mode, which implConfigureBlocking keeps in
        // step with the wrapper.
        SocketChannel original = this.delegate.accept();
        // Non-blocking mode with no pending connection
        if (original == null) {
            return null;
        }
        // Connections made internally by a Pipe are not wrapped
        if (new Throwable().getStackTrace()[1].getClassName().equals("sun.nio.ch.PipeImpl$Initializer")) {
            return original;
        }
        try {
            // The remote address is read from the accepted channel's "remoteAddress" field through
            // Reflection. The checked exceptions of that lookup become AssertionErrors below.
            InetSocketAddress remote = (InetSocketAddress) Reflection.getPrivateFieldValue(original, "remoteAddress");
            this.getLog().log("accepted connection to " + this.localAddress() + " from " + remote);
            // Passing true marks the channel as server-side, so its statistics and log name are
            // keyed by this listener's local port instead of the client's port.
            return new LoggingSocketChannel(this.provider(), original, this.dumpBytesPerLine, this.logStrategyFactory,
                    true);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void implCloseSelectableChannel() throws IOException {
        // Closing or reconfiguring the wrapper goes through the delegate's public methods, so the
        // delegate's own view of itself (open, blocking) follows the wrapper's.
        this.delegate.close();
    }

    @Override
    public void implConfigureBlocking(boolean block) throws IOException {
        this.delegate.configureBlocking(block);
    }

    @Override
    public ServerSocketChannel bind(SocketAddress local, int backlog) throws IOException {
        // Returning this rather than the delegate keeps chained calls on the wrapper.
        this.delegate.bind(local, backlog);
        return this;
    }

    @Override
    public <T> ServerSocketChannel setOption(SocketOption<T> name, T value) throws IOException {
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
    public SocketAddress getLocalAddress() throws IOException {
        return this.delegate.getLocalAddress();
    }

    /**
     * The result of the delegate's localAddress method is cast to InetSocketAddress; a result of
     * another type fails with ClassCastException.
     */
    private InetSocketAddress localAddress() throws IOException {
        return (InetSocketAddress) Delegation.delegateProtectedMethod(delegate, "localAddress", new Class[0],
                new Object[0]);
    }

    // For unit testing
    InetSocketAddress getLocalAddressForTesting() throws IOException {
        return this.localAddress();
    }
}
