package edu.quaradex.its.common.logging;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * We need a "container" of ByteBuffers because that's the unit of I/O when using the SocketChannel/Selector combination.
 */
public class ByteBufferContainer {
    private final ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>();

    public ByteBufferContainer(ByteBuffer... bufArray) {
        this(bufArray, 0, bufArray.length);
    }

    public ByteBufferContainer(ByteBuffer[] bufArray,int offset,int length) {
        // The offset + length < 0 test catches int overflow, which would otherwise slip past the
        // final bounds check.
        if (offset < 0 || length < 0 || offset + length < 0 || bufArray.length < offset + length)
            throw new IndexOutOfBoundsException();

        // Duplicates share content but keep their own position and limit, so consuming this
        // container never moves the caller's buffers.
        for (int i = 0; i < length; i++)
            bufs.add(bufArray[offset + i].duplicate());
    }

    /**
     * This form must be used for "scattering reads." Example:
     * 
     * ByteBufferContainer beforeRead = new ByteBufferContainer(dsts, offset, length);
     * ...
     * int n = channel.read(dsts, offset, length);
     * ByteBufferContainer justRead = new ByteBufferContainer(beforeRead, dsts, offset, length);
     */
    public ByteBufferContainer(ByteBufferContainer beforeRead,ByteBuffer[] bufArray,int offset,int length) {
        this(bufArray, offset, length);

        // Both containers must describe the same slice of the array, buffer for buffer.
        if (beforeRead.bufs.size() != bufs.size())
            throw new IllegalArgumentException("different number of buffers: " + beforeRead.bufs + ", " + bufs);

        for (int i = 0; i < beforeRead.bufs.size(); i++) {
            ByteBuffer before = beforeRead.bufs.get(i);
            ByteBuffer copyOfJustRead = bufs.get(i);
            // After the read, position marks the end of the new bytes. flip makes that the limit,
            // and restoring the pre-read position leaves only what this read added. For example,
            // position 10 before and 25 after gives 15 bytes.
            copyOfJustRead.flip();
            copyOfJustRead.position(before.position());
        }
    }

    /**
     * @see Buffer#remaining()
     */
    public int remaining() {
        int total = 0;
        for (ByteBuffer buf : bufs)
            total += buf.remaining();
        return total;
    }

    /**
     * This only works if all the ByteBuffers in this container are ready to read.
     * 
     * @return actual count (might be less than the requested count)
     */
    public int fill(byte[] b) {
        int count = 0;
        for (ByteBuffer buf : bufs) {
            // Whole buffers are copied until one can supply the rest of the array. If the buffers
            // run out first, count stays below b.length. An empty array returns 0.
            if (buf.remaining() < b.length - count) { // buffer won't fill the array
                int remaining = buf.remaining();
                buf.get(b, count, remaining);
                count += remaining;
            } else {
                buf.get(b, count, b.length - count); // fill to equality
                count += b.length - count;
                assert count == b.length;
                break;
            }
        }
        return count;
    }
}
