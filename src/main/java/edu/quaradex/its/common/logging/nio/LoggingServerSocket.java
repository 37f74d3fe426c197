/*
 * Wraps a JDK server socket for a LoggingServerSocketChannel. Binding, addresses, timeouts, buffer
 * sizes and options are all handed to the wrapped socket. accept wraps the new connection in a
 * server-side LoggingSocketChannel and returns that channel's socket. getChannel and close go to
 * the logging channel, so code that moves from this socket to its channel stays on the logging
 * side.
 */
package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.util.Set;

/**
 * The socket of a LoggingServerSocketChannel: it hands everything on to the channel's wrapped
 * server socket, and wraps each connection it accepts so that its traffic is logged and counted.
 */
class LoggingServerSocket extends ServerSocket {

    /**
     * The wrapped server socket, which does the actual binding and accepting.
     */
    private final ServerSocket delegate;
    private final LoggingServerSocketChannel channel;
    /**
     * This value and the factory below are only passed on to each accepted connection.
     */
    private final int dumpBytesPerLine;
    private final LogStrategyFactory logStrategyFactory;

    LoggingServerSocket(ServerSocket delegate, LoggingServerSocketChannel channel, int dumpBytesPerLine,
            LogStrategyFactory logStrategyFactory) throws IOException {
        this.delegate = delegate;
        this.channel = channel;
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.logStrategyFactory = logStrategyFactory;
    }

    /**
     * The wrapped socket's accept honours SO_TIMEOUT. The new connection's channel is wrapped on
     * the server side, as the channel's own accept wraps it.
     */
    @Override
    public Socket accept() throws IOException {
        Socket accepted = this.delegate.accept();
        // The accepted channel takes the server channel's provider. true marks it as the server
        // end, so its socket is identified by its local port.
        return new LoggingSocketChannel(this.channel.provider(), accepted.getChannel(), this.dumpBytesPerLine,
                this.logStrategyFactory, true).socket();
    }

    @Override
    public ServerSocketChannel getChannel() {
        return this.channel;
    }

    /**
     * Closing a socket closes its channel, and the channel closes the wrapped one.
     */
    @Override
    public void close() throws IOException {
        // Closing goes through the channel rather than the wrapped socket, so the channel ends up
        // closed as well.
        this.channel.close();
    }

    @Override
    public void bind(SocketAddress local) throws IOException {
        this.delegate.bind(local);
    }

    @Override
    public void bind(SocketAddress local, int backlog) throws IOException {
        this.delegate.bind(local, backlog);
    }

    @Override
    public InetAddress getInetAddress() {
        return this.delegate.getInetAddress();
    }

    @Override
    public int getLocalPort() {
        return this.delegate.getLocalPort();
    }

    @Override
    public boolean isBound() {
        return this.delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return this.delegate.isClosed();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws IOException {
        return this.delegate.getSoTimeout();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        this.delegate.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return this.delegate.getReuseAddress();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        this.delegate.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return this.delegate.getReceiveBufferSize();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    @Override
    public <T> ServerSocket setOption(SocketOption<T> name, T value) throws IOException {
        this.delegate.setOption(name, value);
        // Returns this wrapper, not the wrapped socket, so chained calls keep going through the
        // wrapper.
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
}
