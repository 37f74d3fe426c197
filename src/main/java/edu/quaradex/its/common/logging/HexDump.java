package edu.quaradex.its.common.logging;

/**
 * Produce a hex dump of a byte array, or a number of ByteBuffers wrapped as a ByteBufferContainer.
 * A hex dump is more valuable for understanding what is in the stream (usually "not human readable") but
 * a text part can reveal readable bytes that you might otherwise miss.
 */
public class HexDump {

    /**
     * Output a formatted hex dump of the byte array.
     * 
     * @param b the byte array to be formatted
     * @param off the start offset of the range to be formatted
     * @param len the number of bytes in the range to be formatted
     * @param lineSeparator line separator to use
     * @param dumpBytesPerLine a max number of bytes to output on each line
     * @return hex dump as a string
     */
    public static String valueOf(byte[] b,int off,int len,String lineSeparator,int dumpBytesPerLine) {
        validate(b, off, len);

        StringBuffer sb = new StringBuffer();
        // Each line takes dumpBytesPerLine bytes, and the last takes whatever is left.
        // dumpBytesPerLine must be positive or count never advances and the loop does not end.
        for (int count = 0; count < len; count += dumpBytesPerLine)
            renderLine(sb, b, off + count, len - count, lineSeparator, dumpBytesPerLine, count);

        return sb.toString();
    }

    /**
     * 
     * @param lineSeparator line separator to use
     * @param dumpBytesPerLine a max number of bytes to output on each line
     * @param bbc container of byte buffers
     * @return hex dump as a string
     */
    public static String valueOf(String lineSeparator,int dumpBytesPerLine,ByteBufferContainer bbc) {
        byte[] b = new byte[dumpBytesPerLine];
        StringBuffer sb = new StringBuffer();
        int count = 0;
        // fill consumes bytes, so the loop ends once the container is drained. A fill returns
        // short only when the buffers run out, so only the final line can be partial. Zero bytes
        // per line would loop forever.
        while (bbc.remaining() > 0) {
            int filled = bbc.fill(b);
            renderLine(sb, b, 0, filled, lineSeparator, dumpBytesPerLine, count);
            count += dumpBytesPerLine;
        }

        return sb.toString();
    }

    private static void renderLine(StringBuffer sb,byte[] b,int offset,int length,String lineSeparator,int dumpBytesPerLine,
            int dumpOffset) {
        sb.append(lineSeparator);
        // The offset column is at least four hex digits; offset 64 prints as "0040".
        sb.append(String.format("%04x  ", dumpOffset));
        sb.append(textPart(b, offset, length, dumpBytesPerLine));
        sb.append("    ");
        sb.append(hexPart(b, offset, length, dumpBytesPerLine));
    }

    private static String textPart(byte[] b,int off,int len,int dumpBytesPerLine) {
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        // Short lines are padded with spaces so the hex column lines up with full lines.
        for (int i = 0; i < dumpBytesPerLine; i++)
            if (i < len) {
                char c = (char)b[off + i];
                if (Character.isISOControl(c))
                    sb.append('.');
                else
                    sb.append(c);
            } else {
                sb.append(' ');
            }

        sb.append('|');

        return sb.toString();
    }

    private static String hexPart(byte[] b,int off,int len,int dumpBytesPerLine) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dumpBytesPerLine; i++) {
            // One space goes before every 4th byte, another at every 8th and a third at every
            // 16th. Byte 16 is therefore preceded by three spaces and byte 8 by two.
            for (int j = 4; j <= 16; j *= 2)
                if (i > 0 && i % j == 0)
                    sb.append(' ');

            if (i < len)
                sb.append(String.format("%02x", b[off + i]));
            else
                sb.append("  ");
        }

        return sb.toString();
    }

    private static void validate(byte[] b,int off,int len) {
        if (off < 0)
            throw new IndexOutOfBoundsException("negative offset");
        if (len < 0)
            throw new IndexOutOfBoundsException("negative length");
        if (off + len > b.length)
            throw new IndexOutOfBoundsException("need " + (off + len) + " bytes but have only " + b.length);
    }
}
