package tv.fenreren.android.livetv;

import java.io.ByteArrayOutputStream;

/**
 * Makes MPEG-TS test data: a PAT and PMT each second and one H.264 PID (0x100) carrying one PES per
 * 40 ms frame (with SPS and PPS each second, so players learn its format), each in one packet with a PCR, PTS = DTS + 3600 and PCR = DTS - 4500 (90 kHz ticks).
 */
final class TsClip {
    /**
     * The only elementary PID; the rewrite tests check its continuity counter.
     */
    static final int VIDEO_PID = 0x100;
    /** An access unit delimiter, a baseline 320x240 SPS and a PPS, then the start of filler data. */
    static final byte[] PARAMETER_SETS = {0, 0, 0, 1, 9, (byte) 0xF0, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, (byte) 0xF4, 0x0A, 0x0F,
            (byte) 0xC8, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 12};
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * One 4-bit continuity counter per 13-bit PID, 8192 in all.
     */
    final int[] counters = new int[8192];

    /** A clip of the given frames whose first DTS is firstDts. */
    static byte[] make(int frames, long firstDts) {
        TsClip clip = new TsClip();
        // Frames are 3600 ticks (40 ms at 90 kHz) apart; every 25th carries tables and parameter
        // sets, e.g. frame 25 at firstDts + 90,000, one second in.
        for (int i = 0; i < frames; i++) clip.frame(firstDts + i * 3600L, i % 25 == 0);
        return clip.out.toByteArray();
    }

    void frame(long dts, boolean tables) {
        if (tables) {
            section(0, new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00});
            section(0x1000, new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00,
                    (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        }
        byte[] p = packet(VIDEO_PID, true, true);
        // A 7-byte adaptation field with only the PCR flag, so the PES starts at byte 12.
        p[4] = 7;
        p[5] = 0x10;
        // The PCR base is 33 bits; the mask wraps a DTS below 4500 instead of going negative, e.g.
        // DTS 0 gives 2^33 - 4500.
        long pcr = (dts - 4500) & 0x1FFFFFFFFL;
        p[6] = (byte) (pcr >>> 25);
        p[7] = (byte) (pcr >>> 17);
        p[8] = (byte) (pcr >>> 9);
        p[9] = (byte) (pcr >>> 1);
        // The base's lowest bit, then 6 reserved one bits; the 9-bit extension is zero.
        p[10] = (byte) ((pcr & 1) << 7 | 0x7E);
        p[11] = 0;
        int o = 12;
        // A header data length of 10 holds the PTS and DTS written next.
        byte[] pes = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0xC0, 10};
        System.arraycopy(pes, 0, p, o, pes.length);
        o += pes.length;
        timestamp(p, o, 0x31, dts + 3600);
        timestamp(p, o + 5, 0x11, dts);
        o += 10;
        byte[] nal = tables ? PARAMETER_SETS : new byte[] {0, 0, 0, 1, 9, (byte) 0xF0, 0, 0, 0, 1, 12};
        System.arraycopy(nal, 0, p, o, nal.length);
        // The frame has to fit in one 188-byte packet; the rest is padded.
        for (o += nal.length; o < 187; o++) p[o] = (byte) 0xFF;
        p[187] = (byte) 0x80;
        out.write(p, 0, 188);
    }

    /** One PSI section (without its CRC) in one packet, the CRC appended. */
    void section(int pid, byte[] body) {
        byte[] p = packet(pid, true, false);
        p[4] = 0;
        System.arraycopy(body, 0, p, 5, body.length);
        int crc = crc32(p, 5, body.length);
        // The CRC follows the body, big-endian.
        for (int i = 0; i < 4; i++) p[5 + body.length + i] = (byte) (crc >>> (24 - 8 * i));
        for (int i = 5 + body.length + 4; i < 188; i++) p[i] = (byte) 0xFF;
        out.write(p, 0, 188);
    }

    byte[] packet(int pid, boolean start, boolean adaptation) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        // The top 5 PID bits share a byte with the start flag; a PID above 0x1FFF would corrupt
        // the flags.
        p[1] = (byte) ((start ? 0x40 : 0) | pid >>> 8);
        p[2] = (byte) pid;
        // 0x30 means adaptation field and payload, 0x10 payload only; the counter wraps at 16 per
        // PID.
        p[3] = (byte) ((adaptation ? 0x30 : 0x10) | counters[pid]);
        counters[pid] = (counters[pid] + 1) & 15;
        return p;
    }

    static void timestamp(byte[] p, int o, int prefix, long ts) {
        // 33 bits in 5 bytes as 3, 15 and 15 bits, each group followed by a marker bit of 1.
        p[o] = (byte) (prefix & 0xF0 | (ts >>> 29) & 0x0E | 1);
        p[o + 1] = (byte) (ts >>> 22);
        p[o + 2] = (byte) ((ts >>> 14) & 0xFE | 1);
        p[o + 3] = (byte) (ts >>> 7);
        p[o + 4] = (byte) ((ts << 1) & 0xFE | 1);
    }

    static int crc32(byte[] data, int off, int len) {
        // CRC-32/MPEG-2: polynomial 0x04C11DB7, initial all ones, no bit reflection and no final
        // XOR.
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** Reads the PCR base of the packet at p, or -1. */
    static long pcr(byte[] d, int p) {
        // -1 for a packet with no adaptation field, one shorter than 7 bytes, or one without the
        // PCR flag.
        if ((d[p + 3] & 0x20) == 0 || (d[p + 4] & 0xFF) < 7 || (d[p + 5] & 0x10) == 0) return -1;
        return (d[p + 6] & 0xFFL) << 25 | (d[p + 7] & 0xFFL) << 17 | (d[p + 8] & 0xFFL) << 9 | (d[p + 9] & 0xFFL) << 1
                | (d[p + 10] & 0x80L) >>> 7;
    }

    /** Reads a 5-byte PES timestamp at o. */
    static long readTimestamp(byte[] p, int o) {
        return (p[o] & 0x0EL) << 29 | (p[o + 1] & 0xFFL) << 22 | (p[o + 2] & 0xFEL) << 14 | (p[o + 3] & 0xFFL) << 7
                | (p[o + 4] & 0xFEL) >>> 1;
    }
}
