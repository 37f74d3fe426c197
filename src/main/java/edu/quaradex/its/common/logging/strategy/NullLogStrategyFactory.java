/*
 * Returns one shared NullLogStrategy for every class or name, so turning logging off allocates
 * nothing per lookup.
 */
package edu.quaradex.its.common.logging.strategy;

public class NullLogStrategyFactory implements LogStrategyFactory {

    private static final NullLogStrategy NULL_LOG_STRATEGY = new NullLogStrategy();

    @Override
    public LogStrategy getLogStrategy(Class c) {
        return NULL_LOG_STRATEGY;
    }

    @Override
    public LogStrategy getLogStrategy(String name) {
        return NULL_LOG_STRATEGY;
    }

}
