/*
 * Management interface that JMX uses to expose SocketStatistics: getters for the read and write
 * counters, and resetCounters as an operation.
 */
package edu.quaradex.its.common.logging;

public interface SocketStatisticsMBean {
    long getReadMillis();

    long getMaxReadMillis();

    long getReadBytes();

    long getMaxReadBytes();

    int getReadCount();

    long getWriteMillis();

    long getMaxWriteMillis();

    long getWriteBytes();

    long getMaxWriteBytes();

    int getWriteCount();

    void resetCounters();
}
