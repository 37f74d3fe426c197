/*
 * Checks that START on the server and INIT on a service leave everything as it was: after an
 * exchange there is no MBean under the logging domain, and the SelectorProvider property is unset.
 * Only the server's INIT sets the package logger to WARN and starts counting.
 */
package edu.quaradex.its.common.logging;

import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class LoggingSocketLifecycleListenerTest {

    @Test
    public void onlyTheServersInitRegistersBothFactories() throws Exception {
        LoggingSocketLifecycleListener listener = new LoggingSocketLifecycleListener();
        StandardServer server = new StandardServer();
        listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.START_EVENT));
        listener.lifecycleEvent(new LifecycleEvent(new StandardService(), Lifecycle.INIT_EVENT));
        Exchanges.classicEcho("before");
        assertTrue(ManagementFactory.getPlatformMBeanServer()
                .queryNames(new ObjectName("edu.quaradex.its.common.logging:*"), null).isEmpty());
        assertNull(System.getProperty("java.nio.channels.spi.SelectorProvider"));

        listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.INIT_EVENT));
        assertEquals(Level.WARN, Logger.getLogger("edu.quaradex.its.common.logging").getLevel());
        int socketPort = Exchanges.classicEcho("socket");
        int channelPort = Exchanges.channelEcho("channel");
        // The server read the 6 bytes of "socket" on the classic path and the 7 bytes of "channel"
        // on the channel path.
        assertEquals(6L, counter("server", socketPort, "ReadBytes"));
        assertEquals(7L, counter("server", channelPort, "ReadBytes"));
    }
}
