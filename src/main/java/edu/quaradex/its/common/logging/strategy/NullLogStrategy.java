/*
 * A log that discards every message and reports itself disabled, so callers skip building hex
 * dumps.
 */
package edu.quaradex.its.common.logging.strategy;

public class NullLogStrategy implements LogStrategy {

    @Override
    public void log(Object o) {

    }

    @Override
    public void log(Object o, Throwable t) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void trace(String header) {

    }

}
