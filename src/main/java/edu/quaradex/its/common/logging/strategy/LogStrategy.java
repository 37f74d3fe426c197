/*
 * Sink that the logging channels write to; isEnabled lets them skip building dumps.
 */
package edu.quaradex.its.common.logging.strategy;

/** Wrapper interface for logging. */
public interface LogStrategy {

    void log(Object o);

    void log(Object o, Throwable t);

    boolean isEnabled();

    void trace(String header);
}
