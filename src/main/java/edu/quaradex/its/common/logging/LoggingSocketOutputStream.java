/*
 * Wraps a socket's OutputStream so that all three write forms go through one method. That method
 * logs the byte count and a hex dump when the LogStrategy is enabled, then delegates the write,
 * times it and adds it to this socket's SocketStatistics. flush and close pass straight through.
 */
package edu.quaradex.its.common.logging;

import edu.quaradex.its.common.logging.strategy.LogStrategy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class just wraps an OutputStream and logs. It delegates for all methods.
 */
public class LoggingSocketOutputStream extends OutputStream {
    private static final String LINE_SEP = System.getProperty("line.separator");

    private final OutputStream delegate;
    private final LogStrategy log;
    private final String name;
    /**
     * Scratch array that write(int) reuses for every single-byte write, so that path needs no new
     * allocation.
     */
    private final byte[] temp = new byte[1];
    private final int dumpBytesPerLine;
    private final SocketDescription description;

    public LoggingSocketOutputStream(OutputStream delegate,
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

    // really?! a single byte? OK, here goes...
    public void write(int b) throws IOException {
        // The cast keeps only the low 8 bits of b, which is the byte OutputStream.write(int) is
        // defined to write.
        temp[0] = (byte)b; // keep it simple and slow
        logAndDelegateWrite(temp, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        logAndDelegateWrite(b, 0, b.length);
    }

    public void write(byte[] b,int off,int len) throws IOException {
        logAndDelegateWrite(b, off, len);
    }

    private void logAndDelegateWrite(byte[] b,int off,int len) throws IOException {
        // Logging happens before the delegate call, so bytes are logged even if the write then
        // throws. Statistics are added only after delegate.write returns normally.
        if (log.isEnabled()) {
            log.log("writing " + len + " bytes to " + name + HexDump.valueOf(b, off, len, LINE_SEP, dumpBytesPerLine));
        }
        long start = System.currentTimeMillis();
        delegate.write(b, off, len);
        SocketStatistics.get(description).addWrite(System.currentTimeMillis() - start, len);
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    public void close() throws IOException {
        delegate.close();
    }
}
