/*
 * Tests HexDump's line layout, dumping from ByteBufferContainer, the bytes that remain after a
 * scattering read, and the rejection of bad offset and length pairs.
 */
package edu.quaradex.its.common.logging;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class HexDumpTest {
    private static final byte[] TEXT = "xThe quick\tbrown fox jumps!".getBytes();

    @Test
    public void dumpsARangeWithOffsetsTextAndGroupedHex() {
        // Offset 1 and length 25 skip the leading x and the final !. At 20 bytes per line that
        // gives a full first line and a second line at offset 0x14 holding 5 bytes, padded to full
        // width. The tab shows as a dot.
        assertEquals("\n0000  |The quick.brown fox |    54686520 71756963  6b096272 6f776e20   666f7820"
                + "\n0014  |jumps               |    6a756d70 73" + String.format("%36s", ""),
                HexDump.valueOf(TEXT, 1, 25, "\n", 20));
    }

    @Test
    public void dumpsBuffersAsTheBytesTheyHoldWithoutMovingThem() {
        ByteBuffer first = ByteBuffer.wrap(TEXT, 1, 12);
        ByteBuffer second = ByteBuffer.wrap(TEXT, 13, 13);
        assertEquals(HexDump.valueOf(TEXT, 1, 25, "\n", 20),
                HexDump.valueOf("\n", 20, new ByteBufferContainer(first, second)));
        // The dump reads the buffer without moving it, so its position stays at the wrapped offset
        // 1.
        assertEquals(1, first.position());
    }

    @Test
    public void afterAScatteringReadOnlyTheBytesJustReadRemain() {
        ByteBuffer[] dsts = {ByteBuffer.allocate(4).put("XY".getBytes()), ByteBuffer.allocate(4)};
        // This snapshot is taken after XY is written, so those two bytes count as already present.
        ByteBufferContainer beforeRead = new ByteBufferContainer(dsts, 0, 2);
        dsts[0].put("ab".getBytes());
        dsts[1].put("cd".getBytes());
        // Built from the snapshot, this container covers only what was added since: ab and cd, 4
        // bytes.
        ByteBufferContainer justRead = new ByteBufferContainer(beforeRead, dsts, 0, 2);
        byte[] b = new byte[8];
        assertEquals(4, justRead.fill(b));
        assertEquals("abcd", new String(b, 0, 4));
    }

    @Test
    public void badRangesThrow() {
        ByteBuffer[] two = {ByteBuffer.allocate(1), ByteBuffer.allocate(1)};
        // Each pair must fail against two elements: a negative offset, a negative length, an end
        // at 3, and 1 plus Integer.MAX_VALUE, which overflows int.
        int[][] ranges = {{-1, 1}, {1, -1}, {1, 2}, {1, Integer.MAX_VALUE}};
        for (int[] range : ranges) {
            try {
                new ByteBufferContainer(two, range[0], range[1]);
                throw new AssertionError("container " + range[0] + ", " + range[1]);
            } catch (IndexOutOfBoundsException expected) {
            }
            try {
                HexDump.valueOf(new byte[2], range[0], range[1], "\n", 16);
                throw new AssertionError("dump " + range[0] + ", " + range[1]);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }
}
