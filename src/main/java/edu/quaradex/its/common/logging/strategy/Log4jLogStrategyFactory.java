package edu.quaradex.its.common.logging.strategy;

import org.apache.log4j.Logger;

/**
 * Each class or name gets the log4j Logger of that name, so log4j's configuration sets what is
 * logged, down to one connection.
 */
public class Log4jLogStrategyFactory implements LogStrategyFactory {

    @Override
    public LogStrategy getLogStrategy(Class c) {
        return new Log4jLogStrategy(Logger.getLogger(c));
    }

    @Override
    public LogStrategy getLogStrategy(String name) {
        return new Log4jLogStrategy(Logger.getLogger(name));
    }

}
