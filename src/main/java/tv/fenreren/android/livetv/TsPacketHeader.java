/*
 * Reads one MPEG transport stream packet header in the constructor: PID, payload unit start flag,
 * payload offset, and the PCR base when present, with -1 when absent.
 */
package tv.fenreren.android.livetv;

public final class TsPacketHeader {
    public final int pid;
    public final boolean payloadUnitStart;
    public final long pcr;
    public final int payloadOffset;
    public long lastPosition;
    public byte[] packet;
    public boolean discontinuity;
    public boolean randomAccess;
    public boolean splicing;

    public TsPacketHeader(byte[] packet) {
        this.lastPosition = -1L;
        this.packet = packet;
        this.pid = ((packet[1] & 31) << 8) | (packet[2] & 255);
        this.payloadUnitStart = (packet[1] & 64) != 0;
        final int adaptationControl = packet[3] >>> 4;
        // With both payload and adaptation field, the offset is 5 plus the adaptation length,
        // capped at 188; a length of 7 gives 12. Without the payload bit, the offset is 188.
        this.payloadOffset = ((adaptationControl & 0x1) != 0x0) ? Math.min(188, ((adaptationControl & 0x2) != 0x0) ? (4 + 1 + (packet[4] & 255)) : 4) : 188;
        long pcr = -1L;
        if ((adaptationControl & 0x2) != 0x0) {
            final int adaptationLength = packet[4] & 255;
            // A PCR needs the flags byte plus six PCR bytes, so the length must be at least 7; at
            // most 183 keeps it inside the packet.
            if (adaptationLength >= 7 && adaptationLength <= 183) {
                final boolean pcrFlag = (packet[5] & 0x10) != 0x0;
                if (pcrFlag) {
                    // The 33-bit PCR base is the 32 bits of bytes 6 to 9 shifted left once, plus
                    // the top bit of byte 10.
                    pcr = ((packet[6] & 255L) << 25 | (packet[7] & 255L) << 17 | (packet[8] & 255L) << 9 | (packet[9] & 255L) << 1 | ((packet[10] & 0x80L) >>> 7));
                }
            }
        }
        this.pcr = pcr;
    }
}
