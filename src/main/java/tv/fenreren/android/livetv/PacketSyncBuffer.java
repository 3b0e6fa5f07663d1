/*
 * Copies bytes from 188-byte TS packets into a small buffer until
 * TsTimestampRewriter.pesHeaderLength gives a nonzero result for the bytes gathered. For every
 * buffered byte it also keeps the packet array and offset the byte came from, so each position can
 * be traced to its source. Once finished is set, further scanBytes calls copy nothing.
 */
package tv.fenreren.android.livetv;

public final class PacketSyncBuffer {
    public final byte[] buffer = new byte[264];
    public boolean finished;
    public final byte[][] packetRefs = new byte[264][];
    public final int[] packetOffsets = new int[264];
    public final long startOffset;
    public int writeIndex;

    public PacketSyncBuffer(long startOffset) {
        this.startOffset = startOffset;
    }

    public final void scanBytes(int offset, byte[] packet) throws PlaylistIOException {
        // Reads from offset to the end of a 188-byte packet and carries writeIndex across calls,
        // so a header split over two packets is assembled contiguously.
        for (int i = offset; i < 188 && !this.finished; i++) {
            byte[] packetsData = this.buffer;
            int i2 = this.writeIndex;
            packetsData[i2] = packet[i];
            this.packetRefs[i2] = packet;
            this.packetOffsets[i2] = i;
            int i3 = i2 + 1;
            this.writeIndex = i3;

            // The whole buffered prefix is checked again after each byte. Any negative or positive
            // value ends the scan, so only a zero result keeps it reading.
            int headerLength = TsTimestampRewriter.pesHeaderLength(packetsData, 0, i3);
            if (headerLength < 0 || headerLength > 0) {
                this.finished = true;
                break;
            }
        }
    }
}
