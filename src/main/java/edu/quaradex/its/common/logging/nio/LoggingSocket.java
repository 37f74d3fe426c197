/*
 * Wraps a JDK socket for a LoggingSocketChannel. Every option, address, connect, bind and shutdown
 * call is handed to the wrapped socket. Each call to getInputStream or getOutputStream wraps the
 * wrapped socket's stream in a logging stream, which gets a LogStrategy and a SocketDescription
 * built fresh from the socket's current ports and remote host. getChannel and close go to the
 * owning channel, and closing the channel closes the wrapped socket.
 */
package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.logging.LoggingSocketInputStream;
import edu.quaradex.its.common.logging.LoggingSocketOutputStream;
import edu.quaradex.its.common.logging.SocketDescription;
import edu.quaradex.its.common.logging.strategy.LogStrategy;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * The socket of a LoggingSocketChannel: it hands everything on to the channel's wrapped socket, and
 * logs and counts what goes through its streams.
 */
class LoggingSocket extends Socket {

    /**
     * The owner: it is returned by getChannel, and close goes through it.
     */
    private final LoggingSocketChannel channel;
    /**
     * The JDK socket that does the actual I/O.
     */
    private final Socket delegate;
    /**
     * true only for sockets of accepted channels. It selects which port identifies the socket.
     */
    private final boolean fromServerSocket;
    /**
     * This value and the factory are passed on to every logging stream this socket creates.
     */
    private final int dumpBytesPerLine;
    private final LogStrategyFactory logStrategyFactory;

    /**
     * Keeps its arguments and does nothing else; no I/O happens until a stream is requested.
     */
    LoggingSocket(LoggingSocketChannel channel, Socket delegate, boolean fromServerSocket, int dumpBytesPerLine,
            LogStrategyFactory logStrategyFactory) {
        this.channel = channel;
        this.delegate = delegate;
        this.fromServerSocket = fromServerSocket;
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.logStrategyFactory = logStrategyFactory;
    }

    /**
     * Described as its channel describes itself, so the counts of both land on the same key.
     */
    private SocketDescription getSocketDescription() {
        // Either choice yields the port of the server end. A client connected to port 5000 from
        // port 53211 reports getPort() = 5000, and the accepted socket on the server reports
        // getLocalPort() = 5000. The host part is the remote host's name.
        int significantPort = this.fromServerSocket ? this.delegate.getLocalPort() : this.delegate.getPort();
        return new SocketDescription(this.fromServerSocket, significantPort,
                this.delegate.getInetAddress().getHostName());
    }

    private LogStrategy getStreamLog() {
        // The logger name is this class's name, a dot and the description, for example one name
        // per server port and remote host, so log4j's configuration can pick out one connection.
        return this.logStrategyFactory.getLogStrategy(LoggingSocket.class.getName() + "." + getSocketDescription());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call builds a new logging stream around the wrapped socket's stream. The wrapped
        // socket's text serves as the stream's label.
        return new LoggingSocketInputStream(this.delegate.getInputStream(), getStreamLog(), this.delegate.toString(),
                this.dumpBytesPerLine, getSocketDescription());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new LoggingSocketOutputStream(this.delegate.getOutputStream(), getStreamLog(),
                this.delegate.toString(), this.dumpBytesPerLine, getSocketDescription());
    }

    @Override
    public SocketChannel getChannel() {
        return this.channel;
    }

    /**
     * Closing a socket closes its channel, and the channel closes the wrapped one.
     */
    @Override
    public void close() throws IOException {
        // Closing goes through the channel, so its closed state and the wrapped socket's always
        // change together.
        this.channel.close();
    }

    @Override
    public void connect(SocketAddress remote) throws IOException {
        // Connect and bind act on the wrapped socket directly; the description is read from it at
        // the next stream request.
        this.delegate.connect(remote);
    }

    @Override
    public void connect(SocketAddress remote, int timeout) throws IOException {
        this.delegate.connect(remote, timeout);
    }

    @Override
    public void bind(SocketAddress local) throws IOException {
        this.delegate.bind(local);
    }

    @Override
    public InetAddress getInetAddress() {
        return this.delegate.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.delegate.getLocalAddress();
    }

    @Override
    public int getPort() {
        return this.delegate.getPort();
    }

    @Override
    public int getLocalPort() {
        return this.delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return this.delegate.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.delegate.getLocalSocketAddress();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        this.delegate.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return this.delegate.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        this.delegate.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return this.delegate.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        this.delegate.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        this.delegate.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return this.delegate.getOOBInline();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return this.delegate.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        this.delegate.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return this.delegate.getSendBufferSize();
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
    public void setKeepAlive(boolean on) throws SocketException {
        this.delegate.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return this.delegate.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        this.delegate.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return this.delegate.getTrafficClass();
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
    public void shutdownInput() throws IOException {
        this.delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        this.delegate.shutdownOutput();
    }

    @Override
    public String toString() {
        // Shows the wrapped socket's addresses, the same text the logging streams use as their
        // label.
        return this.delegate.toString();
    }

    @Override
    public boolean isConnected() {
        return this.delegate.isConnected();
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
    public boolean isInputShutdown() {
        return this.delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return this.delegate.isOutputShutdown();
    }

    @Override
    public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
        this.delegate.setOption(name, value);
        // Returns this wrapper, so chained calls stay on the logging socket.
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
