/*
 * Keeps read and write counters for each SocketDescription. On the first request for a
 * description, get creates an instance, stores it in a static map and registers it as an MBean on
 * the platform MBean server. The logging streams then call addRead and addWrite after each timed
 * I/O call. Every counter is read and written under the instance lock, so JMX readers see whole
 * updates. resetCounters zeroes the counters in place while the MBean stays registered.
 */
package edu.quaradex.its.common.logging;

import java.lang.management.ManagementFactory;
import java.util.HashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Instances of this class expose metrics about read/write operations on a particular socket
 * (or server socket). Each instance is registered as an MBean on the platform MBean server.
 */
public class SocketStatistics implements SocketStatisticsMBean {
    private static final int EOF = -1;
    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Two descriptions with the same side, port and host share one entry, because
     * SocketDescription compares by toString. Nothing in this class removes entries.
     */
    private static final HashMap<SocketDescription, SocketStatistics> all = new HashMap<SocketDescription, SocketStatistics>();

    private long readMillis = 0;
    private long maxReadMillis = 0;
    private long readBytes = 0;
    private long maxReadBytes = 0;
    private int readCount = 0;

    private long writeMillis = 0;
    private long maxWriteMillis = 0;
    private long writeBytes = 0;
    private long maxWriteBytes = 0;
    private int writeCount = 0;

    private SocketStatistics() {}

    /**
     * Static synchronization makes the check, create, put and register sequence one step, so
     * concurrent first calls for the same description yield one instance and one registration.
     */
    public static synchronized SocketStatistics get(SocketDescription desc) {
        if (!all.containsKey(desc)) {
            SocketStatistics stats = new SocketStatistics();
            all.put(desc, stats);
            // The entry is put in the map before registration, so if registerMBean throws, later
            // calls return the stored instance without retrying registration.
            registerMBean(desc, stats);
        }
        return all.get(desc);
    }

    private static void registerMBean(SocketDescription desc,SocketStatistics stats) {
        ObjectName name;
        try {
            // Example: ...:type=SocketStatistics,role=server,serverPort=8080,remoteHostName=h. The
            // host is inserted unquoted, except an IPv6 literal, which is quoted for its ':'.
            name = new ObjectName("edu.quaradex.its.common.logging:type=SocketStatistics" + ",role=" +
                    (desc.fromServerSocket ? "server" : "client") + ",serverPort=" + desc.significantPort +
                    ",remoteHostName=" + (desc.remoteHostName.indexOf(':') < 0 ? desc.remoteHostName
                            : ObjectName.quote(desc.remoteHostName)));
        } catch (MalformedObjectNameException e) {
            throw new AssertionError("because it didn't happen during testing, at least: " + e); // programming error
        }
        try {
            // Registration exposes this instance through SocketStatisticsMBean, whose getters and
            // resetCounters are what JMX clients see.
            mbs.registerMBean(stats, name);
        } catch (InstanceAlreadyExistsException e) {
            throw new AssertionError("because it would have been in the all map: " + e); // programming error
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException(e); // actionable error
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException(e); // actionable error
        }
    }

    /**
     * Every call raises readCount and the time totals, but -1 (EOF) leaves the byte totals
     * unchanged. Example: addRead(3, 100) then addRead(5, -1) gives readMillis 8, maxReadMillis 5,
     * readCount 2, readBytes 100 and maxReadBytes 100.
     */
    public synchronized void addRead(long wallTimeMillis,long totalBytesRead) {
        readMillis += wallTimeMillis;
        maxReadMillis = Math.max(maxReadMillis, wallTimeMillis);
        readCount++;
        if (totalBytesRead != EOF) {
            assert totalBytesRead >= 0 : totalBytesRead;
            readBytes += totalBytesRead;
            maxReadBytes = Math.max(maxReadBytes, totalBytesRead);
        }
    }

    public synchronized long getReadMillis() {
        return readMillis;
    }

    public synchronized long getReadBytes() {
        return readBytes;
    }

    public synchronized int getReadCount() {
        return readCount;
    }

    public synchronized long getMaxReadMillis() {
        return maxReadMillis;
    }

    public synchronized long getMaxReadBytes() {
        return maxReadBytes;
    }

    /**
     * Works like addRead with no EOF case. LoggingSocketOutputStream passes the len it handed to
     * the delegate, so each write counts all of those bytes.
     */
    public synchronized void addWrite(long wallTimeMillis,long totalBytesWritten) {
        writeMillis += wallTimeMillis;
        maxWriteMillis = Math.max(maxWriteMillis, wallTimeMillis);
        writeCount++;
        assert totalBytesWritten >= 0 : totalBytesWritten;
        writeBytes += totalBytesWritten;
        maxWriteBytes = Math.max(maxWriteBytes, totalBytesWritten);
    }

    public synchronized long getWriteMillis() {
        return writeMillis;
    }

    public synchronized long getWriteBytes() {
        return writeBytes;
    }

    public synchronized int getWriteCount() {
        return writeCount;
    }

    public synchronized long getMaxWriteMillis() {
        return maxWriteMillis;
    }

    public synchronized long getMaxWriteBytes() {
        return maxWriteBytes;
    }

    /**
     * Zeroes all ten counters under the lock, so a concurrent addRead or addWrite lands wholly
     * before or wholly after the reset.
     */
    public synchronized void resetCounters() {
        readMillis = 0;
        maxReadMillis = 0;
        readBytes = 0;
        maxReadBytes = 0;
        readCount = 0;

        writeMillis = 0;
        maxWriteMillis = 0;
        writeBytes = 0;
        maxWriteBytes = 0;
        writeCount = 0;
    }

    @Override
    public String toString() {
        return "SocketStatistics{" +
                "readMillis=" + readMillis +
                ", maxReadMillis=" + maxReadMillis +
                ", readBytes=" + readBytes +
                ", maxReadBytes=" + maxReadBytes +
                ", readCount=" + readCount +
                ", writeMillis=" + writeMillis +
                ", maxWriteMillis=" + maxWriteMillis +
                ", writeBytes=" + writeBytes +
                ", maxWriteBytes=" + maxWriteBytes +
                ", writeCount=" + writeCount +
                '}';
    }
}
