package edu.quaradex.its.common.logging.strategy;

import org.apache.log4j.Logger;

/**
 * Logs to a log4j Logger: messages at DEBUG, traces at TRACE.
 */
public class Log4jLogStrategy implements LogStrategy {

    private final Logger logger;

    public Log4jLogStrategy(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void log(Object o) {
        logger.debug(o);
    }

    @Override
    public void log(Object o, Throwable t) {
        logger.debug(o, t);
    }

    @Override
    public boolean isEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * The header is followed by the caller's stack, which is taken only when TRACE is on.
     */
    @Override
    public void trace(String header) {
        if (logger.isTraceEnabled()) {
            logger.trace(header, new Throwable());
        }
    }

}
