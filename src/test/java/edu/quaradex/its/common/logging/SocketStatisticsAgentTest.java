package edu.quaradex.its.common.logging;

import static edu.quaradex.its.common.logging.Exchanges.counter;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SocketStatisticsAgentTest {

    @Test
    public void premainCountsSocketsAndChannels() throws Exception {
        SocketStatisticsAgent.premain(null);
        int socketPort = Exchanges.classicEcho("socket");
        int channelPort = Exchanges.channelEcho("channel");
        assertEquals(6L, counter("client", socketPort, "WriteBytes"));
        assertEquals(7L, counter("client", channelPort, "WriteBytes"));
    }
}
