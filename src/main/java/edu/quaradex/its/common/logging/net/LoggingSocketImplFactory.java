package edu.quaradex.its.common.logging.net;

import edu.quaradex.its.common.InfrastructureException;
import edu.quaradex.its.common.logging.strategy.LogStrategyFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * LoggingSocketImplFactory is a factory class whose SocketImpls log input and output data streams.
 */
public class LoggingSocketImplFactory implements SocketImplFactory {

    private final LogStrategyFactory logStrategyFactory;

    private final int dumpBytesPerLine;

    public LoggingSocketImplFactory(LogStrategyFactory logStrategyFactory, int dumpBytesPerLine) {
        this.logStrategyFactory = logStrategyFactory;
        this.dumpBytesPerLine = dumpBytesPerLine;
    }

    /**
     * Creates a SocketImpl whose input and output streams are logged.
     */
    public SocketImpl createSocketImpl() {
        return new LoggingSocketImpl(dumpBytesPerLine, logStrategyFactory);
    }

    /**
     * Creates and sets a LoggingSocketImplFactory on the given LogStrategyFactory and defined number of dump bytes per line.
     * This factory can only be set once, and can not be undone.
     */
    public static void register(LogStrategyFactory logStrategyFactory, int dumpBytesPerLine) {
        try {
            // Each factory can be set only once per JVM. A second call throws SocketException,
            // which is wrapped below. If this call succeeds and the next fails, the Socket factory
            // stays set.
            Socket.setSocketImplFactory(new LoggingSocketImplFactory(logStrategyFactory, dumpBytesPerLine));
            ServerSocket.setSocketFactory(new LoggingSocketImplFactory(logStrategyFactory, dumpBytesPerLine));
        }
        catch (IOException e) {
            throw new InfrastructureException("setting LoggingSocketImplFactory", e);
        }
    }
}
