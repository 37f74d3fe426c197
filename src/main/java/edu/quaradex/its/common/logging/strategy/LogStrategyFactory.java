package edu.quaradex.its.common.logging.strategy;

/** Wraps a logging infrastructure abstraction on an existing logging infrastructure. */
public interface LogStrategyFactory {

    LogStrategy getLogStrategy(Class c);

    /**
     * Name lookup lets callers give each socket its own log.
     */
    LogStrategy getLogStrategy(String name);

}
