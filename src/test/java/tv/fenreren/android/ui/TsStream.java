package tv.fenreren.android.ui;

import java.io.ByteArrayOutputStream;

/**
 * Test input: an MPEG-TS segment with one H.264 video PID (0x100) of 25 frames a second, each an
 * access unit (AUD, SPS, PPS, IDR slice of a 320x240 baseline picture) in one PES in one packet,
 * with a PAT and PMT in front, e.g. make(50, 0) is two seconds starting at DTS 0.
 */
public final class TsStream {
    static final byte[] FRAME = {0, 0, 0, 1, 9, (byte) 0xF0, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, (byte) 0xF4, 0x0A, 0x0F,
            (byte) 0xC8, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33};
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final int[] counters = new int[8192];

    public static byte[] make(int frames, long firstPts) {
        TsStream ts = new TsStream();
        ts.section(0, new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00});
        ts.section(0x1000, new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00,
                (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        for (int i = 0; i < frames; i++) {
            long pts = firstPts + i * 3600L;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.write(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5}, 0, 9);
            pes.write(new byte[] {(byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)),
                    (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))}, 0, 5);
            pes.write(FRAME, 0, FRAME.length);
            ts.packet(0x100, true, pes.toByteArray());
        }
        return ts.out.toByteArray();
    }

    /** A PSI section (table bytes up to the CRC) after a pointer field, with its CRC-32/MPEG-2. */
    void section(int pid, byte[] table) {
        int crc = 0xFFFFFFFF;
        for (byte b : table) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        byte[] payload = new byte[table.length + 5];
        System.arraycopy(table, 0, payload, 1, table.length);
        for (int k = 0; k < 4; k++) payload[table.length + 1 + k] = (byte) (crc >>> (24 - 8 * k));
        packet(pid, true, payload);
    }

    /** One 188-byte packet; a payload under 184 bytes is put after adaptation-field stuffing. */
    void packet(int pid, boolean start, byte[] payload) {
        int stuffing = 184 - payload.length;
        out.write(0x47);
        out.write((start ? 0x40 : 0) | (pid >> 8));
        out.write(pid & 0xFF);
        out.write((stuffing > 0 ? 0x30 : 0x10) | (counters[pid]++ & 0x0F));
        if (stuffing > 0) {
            out.write(stuffing - 1);
            if (stuffing > 1) {
                out.write(0);
                for (int i = 2; i < stuffing; i++) out.write(0xFF);
            }
        }
        out.write(payload, 0, payload.length);
    }
}
