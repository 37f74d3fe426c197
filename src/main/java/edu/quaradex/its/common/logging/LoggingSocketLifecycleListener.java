/*
 * Hooks into the servlet container's lifecycle. When the Server fires its "init" event, both the
 * classic socket layer and the NIO channel layer get logging factories backed by Log4j, with 64
 * bytes per hex-dump line. The package logger is set to WARN beforehand.
 */
package edu.quaradex.its.common.logging;

import edu.quaradex.its.common.logging.net.LoggingSocketImplFactory;
import edu.quaradex.its.common.logging.nio.LoggingSocketChannelSelectorProvider;
import edu.quaradex.its.common.logging.strategy.Log4jLogStrategyFactory;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Server;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Register logging factories on server init: configure as a <Listener> inside your <Server>
 * definition in server.xml.
 */
public class LoggingSocketLifecycleListener implements LifecycleListener {
    private static final int DUMP_BYTES_PER_LINE = 64; // tune this to taste

    public void lifecycleEvent(LifecycleEvent event) {
        // Events of other types, and events from lifecycles that are not the Server, are ignored,
        // so registration happens once, at server init.
        if ("init".equals(event.getType()) && event.getLifecycle() instanceof Server)
            registerLoggingSockets();
    }

    private void registerLoggingSockets() {
        Logger.getLogger("edu.quaradex.its.common.logging").setLevel(Level.WARN);
        LoggingSocketImplFactory.register(new Log4jLogStrategyFactory(), DUMP_BYTES_PER_LINE);
        LoggingSocketChannelSelectorProvider.register(new Log4jLogStrategyFactory(), DUMP_BYTES_PER_LINE);
    }
}
