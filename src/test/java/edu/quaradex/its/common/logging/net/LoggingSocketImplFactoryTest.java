/*
 * Registers the logging socket implementation factory and runs a classic echo of "ping". It then
 * checks the captured log text, the per-role counters, and that resetCounters invoked over JMX
 * clears only the server's MBean. A second registration is expected to fail with
 * InfrastructureException.
 */
package edu.quaradex.its.common.logging.net;

import static edu.quaradex.its.common.logging.Exchanges.LOG;
import static edu.quaradex.its.common.logging.Exchanges.LOGGED;
import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.quaradex.its.common.InfrastructureException;
import edu.quaradex.its.common.logging.Exchanges;

import java.lang.management.ManagementFactory;

import org.junit.Test;

public class LoggingSocketImplFactoryTest {

    @Test
    public void socketsAreLoggedCountedAndResetOverJmx() throws Exception {
        LoggingSocketImplFactory.register(LOG, 16);
        int port = Exchanges.classicEcho("ping");

        String log = LOGGED.toString();
        assertTrue(log, log.contains("connecting to"));
        assertTrue(log, log.contains("listening on"));
        // "ping" is 70696e67, dumped once for each of the four reads and writes
        assertEquals(log, 4, log.split("70696e67").length - 1);
        // Each side reads once and writes once, and every transfer carries the four bytes of
        // "ping".
        for (String role : new String[] {"client", "server"}) {
            assertEquals(1, counter(role, port, "ReadCount"));
            assertEquals(4L, counter(role, port, "ReadBytes"));
            assertEquals(1, counter(role, port, "WriteCount"));
            assertEquals(4L, counter(role, port, "WriteBytes"));
        }

        // resetCounters takes no arguments, so both the parameter and signature arrays are passed
        // as null.
        ManagementFactory.getPlatformMBeanServer().invoke(Exchanges.statistics("server", port), "resetCounters", null, null);
        assertEquals(0, counter("server", port, "ReadCount"));
        assertEquals(0L, counter("server", port, "WriteBytes"));
        // The client's MBean is separate and keeps its count after the server's reset.
        assertEquals(1, counter("client", port, "ReadCount"));

        try {
            // Reaching the AssertionError means the second call succeeded; the empty catch is the
            // passing path.
            LoggingSocketImplFactory.register(LOG, 16);
            throw new AssertionError("registered twice");
        } catch (InfrastructureException expected) {
        }
    }
}
