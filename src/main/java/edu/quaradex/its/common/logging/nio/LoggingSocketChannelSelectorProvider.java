/*
 * Installs itself as the JVM-wide SelectorProvider and hands out logging wrappers around channels
 * from the platform default provider. register stores the factory and dump width in static fields
 * and points the SelectorProvider system property at this class. It then checks that provider()
 * really returned an instance of this class. Server socket channels, socket channels and selectors
 * come back wrapped. Datagram channels, pipes and inherited channels pass through unchanged.
 */
package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.InfrastructureException;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

import sun.nio.ch.DefaultSelectorProvider;

/**
 * To use this, register it before anything obtains the system-wide SelectorProvider:
 * @formatter:off
 *      
    LoggingSocketChannelSelectorProvider.register(logStrategyFactory, 32);
 * @formatter:on
 *
 */
public class LoggingSocketChannelSelectorProvider extends SelectorProvider {

    /**
     * These are static because SelectorProvider.provider() creates the instance from the class
     * name, so register never gets to pass settings to an instance.
     */
    private static int dumpBytesPerLine;
    private static LogStrategyFactory logStrategyFactory = null;

    /**
     * The platform default provider is taken directly, because provider() would return this class
     * and wrap every channel twice.
     */
    private final SelectorProvider delegate = DefaultSelectorProvider.get();

    public static void register(LogStrategyFactory logStrategyFactory, int dumpBytesPerLine) {
        // A null factory is rejected here, because null is what marks "not registered" in
        // getLogStrategyFactory.
        if (logStrategyFactory == null) {
            throw new NullPointerException();
        }
        // The settings are stored before provider() is called, since that call may create the
        // instance whose channels read them.
        LoggingSocketChannelSelectorProvider.dumpBytesPerLine = dumpBytesPerLine;
        LoggingSocketChannelSelectorProvider.logStrategyFactory = logStrategyFactory;
        System.setProperty("java.nio.channels.spi.SelectorProvider",
                LoggingSocketChannelSelectorProvider.class.getName());
        // if this fails the system property wasn't read
        if (!(provider() instanceof LoggingSocketChannelSelectorProvider)) {
            // The message names the provider that is already installed.
            throw new InfrastructureException("SelectorProvider already something else: "
                    + provider().getClass().getName());
        }
    }

    private static LogStrategyFactory getLogStrategyFactory() {
        // Opening a server socket channel or a socket channel before register fails here.
        if (logStrategyFactory == null) {
            throw new IllegalStateException("register() has not been called yet");
        }
        return logStrategyFactory;
    }

    @Override
    public DatagramChannel openDatagramChannel() throws IOException {
        return delegate.openDatagramChannel();
    }

    @Override
    public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
        return delegate.openDatagramChannel(family);
    }

    @Override
    public Pipe openPipe() throws IOException {
        return delegate.openPipe();
    }

    @Override
    public AbstractSelector openSelector() throws IOException {
        // Selectors are wrapped as well, so they work with the wrapped channels.
        return new LoggingSelector(this, delegate.openSelector());
    }

    @Override
    public ServerSocketChannel openServerSocketChannel() throws IOException {
        // The dump width and the factory are read when the channel is opened, so a later register
        // call does not change channels that are already open.
        return new LoggingServerSocketChannel(this, delegate.openServerSocketChannel(), dumpBytesPerLine,
                getLogStrategyFactory());
    }

    @Override
    public SocketChannel openSocketChannel() throws IOException {
        SocketChannel channel = this.delegate.openSocketChannel();
        // Channels opened internally by a Pipe are not wrapped; a stack too short to hold the
        // Pipe's frame is not a Pipe's
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Index 0 is this method, so index 3 is three calls above it.
        if (stack.length > 3 && stack[3].getClassName().equals("sun.nio.ch.PipeImpl$Initializer")) {
            return channel;
        }
        // Passing false marks the channel as client-side, so it is keyed by the remote port.
        return new LoggingSocketChannel(this, channel, dumpBytesPerLine, getLogStrategyFactory(),
                false);
    }

    @Override
    public Channel inheritedChannel() throws IOException {
        return delegate.inheritedChannel();
    }

}
