/*
 * Checks that calling the agent's premain makes both plain sockets and NIO channels publish
 * per-connection counters as platform MBeans, read back through Exchanges.counter by role, server
 * port and attribute name. Echo exchanges over each kind supply the counts, and a raw IPv6
 * loopback connection checks that the MBean for a peer given by an IPv6 literal is found by role
 * and server port.
 */
package edu.quaradex.its.common.logging;

import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import javax.management.ObjectName;

import org.junit.Test;

public class SocketStatisticsAgentTest {

    @Test
    public void premainCountsSocketsAndChannels() throws Exception {
        // premain gets no argument string and runs before the echoes, so their sockets are made
        // after the agent is in place.
        SocketStatisticsAgent.premain(null);
        int socketPort = Exchanges.classicEcho("socket");
        int channelPort = Exchanges.channelEcho("channel");
        // The expected WriteBytes equal the lengths of the sent strings: "socket" has six bytes
        // and "channel" seven.
        assertEquals(6L, counter("client", socketPort, "WriteBytes"));
        assertEquals(7L, counter("client", channelPort, "WriteBytes"));

        // a peer known only by its IPv6 literal address is counted too
        InetAddress v6 = InetAddress.getByName("::1");
        // Port 0 lets the system pick a free port, and the client connects to whatever port that
        // turned out to be.
        try (ServerSocket server = new ServerSocket(0, 1, v6); Socket client = new Socket(v6, server.getLocalPort())) {
            client.getOutputStream().write(1);
            // The trailing ",*" in the pattern matches any further key properties, so the query
            // does not depend on how the address itself is written in the name.
            Set<ObjectName> names = ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName(
                    "edu.quaradex.its.common.logging:role=client,serverPort=" + server.getLocalPort() + ",*"), null);
            assertEquals(1, names.size());
            assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(names.iterator().next(), "WriteBytes"));
        }
    }
}
