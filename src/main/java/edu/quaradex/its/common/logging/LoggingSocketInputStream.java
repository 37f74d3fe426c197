/*
 * Wraps a socket's InputStream and passes each call through to it. Both read forms also time the
 * delegate call, add the result to the SocketStatistics entry for this socket's SocketDescription,
 * and log through the LogStrategy. The array form adds a hex dump of the bytes read, but only when
 * logging is enabled. skip, available, close, mark and reset delegate with no logging or
 * statistics.
 */
package edu.quaradex.its.common.logging;

import edu.quaradex.its.common.logging.strategy.LogStrategy;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class just wraps an InputStream and logs. It delegates for all methods.
 */
public class LoggingSocketInputStream extends InputStream {
    private static final int EOF = -1;
    private static final String LINE_SEP = System.getProperty("line.separator");

    private final InputStream delegate;
    private final LogStrategy log;
    private final String name;
    private final int dumpBytesPerLine;
    private final SocketDescription description;

    public LoggingSocketInputStream(InputStream delegate,
                                    LogStrategy log,
                                    String name,
                                    int dumpBytesPerLine,
                                    SocketDescription description) {
        this.delegate = delegate;
        this.log = log;
        this.name = name;
        this.dumpBytesPerLine = dumpBytesPerLine;
        this.description = description;
    }

    public int read() throws IOException {
        long start = System.currentTimeMillis();
        int result = delegate.read();
        // EOF is passed as -1, which counts a call but no bytes.
        SocketStatistics.get(description).addRead(System.currentTimeMillis() - start, result == EOF ? EOF : 1);
        // Example: reading 0x41 logs "read 1 byte 0x41 (A) from " followed by the name, while -1
        // logs "read EOF from " followed by the name.
        String what = result == EOF ? "EOF" : String.format("1 byte 0x%02x (%c)", result, (char)result);
        log.log("read " + what + " from " + name);
        return result;
    }

    public int read(byte[] b) throws IOException {
        // Routes through the three-argument form so whole-array reads get the same timing,
        // statistics and dump.
        return read(b, 0, b.length);
    }

    public int read(byte[] b,int off,int len) throws IOException {
        long start = System.currentTimeMillis();
        int totalRead = delegate.read(b, off, len);
        // The raw return value goes to the statistics: addRead treats -1 as a call with no bytes,
        // and a return of 0 counts as a call of zero bytes.
        SocketStatistics.get(description).addRead(System.currentTimeMillis() - start, totalRead);
        if (totalRead == EOF)
            log.log("read EOF from " + name);
        else if (log.isEnabled())
            log.log("read " + totalRead + " bytes from " + name + HexDump.valueOf(b, off, totalRead, LINE_SEP, dumpBytesPerLine));
        return totalRead;
    }

    public long skip(long n) throws IOException {
        // Skipped bytes are neither logged nor counted in the statistics.
        return delegate.skip(n);
    }

    public int available() throws IOException {
        return delegate.available();
    }

    public void close() throws IOException {
        delegate.close();
    }

    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    public void reset() throws IOException {
        delegate.reset();
    }

    public boolean markSupported() {
        return delegate.markSupported();
    }
}
