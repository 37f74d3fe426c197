/*
 * Java agent entry point. The JVM runs premain before the application's main method, and it
 * registers the socket and NIO channel factories with a NullLogStrategyFactory instead of the
 * Log4j factory.
 */
package edu.quaradex.its.common.logging;

import edu.quaradex.its.common.logging.net.LoggingSocketImplFactory;
import edu.quaradex.its.common.logging.nio.LoggingSocketChannelSelectorProvider;
import edu.quaradex.its.common.logging.strategy.NullLogStrategyFactory;

import java.io.IOException;

public class SocketStatisticsAgent {
    private static final int DUMP_BYTES_PER_LINE = 64; // ignored

    public static void premain(String agentArgs) throws IOException {
        LoggingSocketImplFactory.register(new NullLogStrategyFactory(), DUMP_BYTES_PER_LINE);
        LoggingSocketChannelSelectorProvider.register(new NullLogStrategyFactory(), DUMP_BYTES_PER_LINE);
    }
}
