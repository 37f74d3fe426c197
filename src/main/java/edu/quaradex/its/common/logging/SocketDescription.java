/*
 * Identifies a socket for logging and statistics by its side (server socket or client), a port and
 * the remote host name. equals and hashCode both go through toString, so descriptions that render
 * the same text are interchangeable as SocketStatistics map keys.
 */
package edu.quaradex.its.common.logging;

/**
 * Handy aggregate of socket data used for logging and statistics.
 */
public class SocketDescription {
    public final boolean fromServerSocket;
    public final int significantPort;
    public final String remoteHostName;

    public SocketDescription(boolean fromServerSocket,
                             int significantPort,
                             String remoteHostName) {
        this.fromServerSocket = fromServerSocket;
        this.significantPort = significantPort;
        this.remoteHostName = remoteHostName;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof SocketDescription && obj.toString().equals(toString());
    }

    @Override
    public String toString() {
        // Example: server side, port 8080 and host h give "server.8080.h".
        return (fromServerSocket ? "server." : "client.") +
                significantPort + "." +
                remoteHostName;
    }
}
