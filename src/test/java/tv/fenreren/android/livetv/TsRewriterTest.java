package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J58: the MPEG-TS rewriting behind the DVR's stream capture (TsCaptureWriter, TransportStreamFilter,
 * TsTimestampRewriter) on clips made by TsClip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TsRewriterTest {

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** The segments of the store's playlist, joined. */
    static byte[] segments(SegmentRecorder store) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only lines ending in .ts are segments; tags are skipped and playlist order is kept.
        for (String line : new String(Files.readAllBytes(store.getIndexFile().toPath())).split("\n")) {
            if (line.endsWith(".ts")) out.write(Files.readAllBytes(new File(store.dir, line).toPath()));
        }
        return out.toByteArray();
    }

    SegmentRecorder newStore(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Clears an earlier run's files so the playlist holds only this test's segments.
        RecordingStore.deleteRecursively(dir);
        return new SegmentRecorder(dir, false);
    }

    /**
     * A source whose clock jumps forward 1000 s and then back to its start comes out with every
     * PCR and DTS one frame after the last and the video continuity counter one after the last,
     * cut into 4 s segments.
     */
    @Test
    public void clockJumpsComeOutContinuous() throws Exception {
        SegmentRecorder store = newStore("rewrite-jumps");
        // Three 150-frame clips with DTS from 900,000 (10 s), then 90,900,000 (1010 s, 1000 s
        // forward), then 900,000 again.
        byte[] source = concat(TsClip.make(150, 900_000L), TsClip.make(150, 90_900_000L), TsClip.make(150, 900_000L));
        try (TsCaptureWriter writer = new TsCaptureWriter(store, false)) {
            // 1000-byte writes cut packets apart, so the writer has to join packets across calls.
            for (int off = 0; off < source.length; off += 1000) writer.write(Math.min(1000, source.length - off), Arrays.copyOfRange(source, off, source.length));
        }
        assertTrue(store.segments.size() >= 4);
        // 4 s is 100 frames at 40 ms.
        assertEquals(4000L, store.segments.get(0).durationMs);
        byte[] out = segments(store);
        long lastPcr = -1, lastDts = -1;
        int[] counters = new int[8192];
        Arrays.fill(counters, -1);
        int frames = 0;
        for (int p = 0; p < out.length; p += 188) {
            assertEquals(0x47, out[p] & 0xFF);
            // 13-bit PID from the low 5 bits of byte 1 and all of byte 2.
            int pid = (out[p + 1] & 0x1F) << 8 | out[p + 2] & 0xFF;
            int cc = out[p + 3] & 15;
            if (pid == TsClip.VIDEO_PID && counters[pid] >= 0) assertEquals("counter of pid " + pid, (counters[pid] + 1) & 15, cc);
            counters[pid] = cc;
            long pcr = TsClip.pcr(out, p);
            if (pcr < 0) continue;
            // 4 header bytes and 8 adaptation bytes make 12, then the 9 fixed PES bytes and the
            // 5-byte PTS come before the DTS.
            long dts = TsClip.readTimestamp(out, p + 12 + 9 + 5);
            if (lastPcr >= 0) {
                // Each frame follows the last by exactly 3600 ticks, across both jumps.
                assertEquals(3600L, pcr - lastPcr);
                assertEquals(3600L, dts - lastDts);
            }
            // The clip's own offsets survive the rewrite: DTS - PCR = 4500 and PTS - DTS = 3600.
            assertEquals(4500L, dts - pcr);
            assertEquals(3600L, TsClip.readTimestamp(out, p + 12 + 9) - dts);
            lastPcr = pcr;
            lastDts = dts;
            frames++;
        }
        assertTrue("frames " + frames, frames > 400);
    }

    /** A writer resumed after a reconnect marks its first segment as a discontinuity, only that one. */
    @Test
    public void resumedWriterMarksDiscontinuity() throws Exception {
        SegmentRecorder store = newStore("rewrite-resume");
        byte[] clip = TsClip.make(250, 900_000L);
        try (TsCaptureWriter first = new TsCaptureWriter(store, false)) {
            first.write(clip.length, clip);
        }
        try (TsCaptureWriter second = new TsCaptureWriter(store, true)) {
            second.write(clip.length, clip);
        }
        String index = new String(Files.readAllBytes(store.getIndexFile().toPath()));
        // The limit -1 keeps trailing empty parts, so pieces minus one counts every tag.
        assertEquals(1, index.split("#EXT-X-DISCONTINUITY\n", -1).length - 1);
        // The first writer's 250 frames (10 s) fill three segments, the last one 00000002; the tag
        // must stand before the resumed writer's first.
        assertTrue(index, index.contains("00000002.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:4.000,\n00000003.ts"));
    }

    /**
     * The shift is added modulo 2^33 to PTS, DTS and PCR, e.g. base 2^33 - 1000 moves DTS 5000 to
     * 4000; a PES CRC is dropped (its flag cleared, the header stuffed with 0xFF to the same length).
     */
    @Test
    public void timestampsShiftModulo33BitsAndCrcIsDropped() throws Exception {
        // DTS 9500 gives PCR 5000 and PTS 13100; the shift of 2^33 - 1000 takes them to 4000, 8500
        // and 12100 modulo 2^33.
        byte[] packet = TsClip.make(1, 5000L + 4500L);
        // Bytes 376 to 563 are the third packet, the first frame after the PAT and PMT.
        packet = Arrays.copyOfRange(packet, 376, 564);
        // Declare a PES CRC: flags byte 7 gets 0x02, the header grows by 2 bytes (CRC 0xABCD).
        packet[12 + 7] |= 0x02;
        // The header length grows from 10 to 12 for the CRC.
        packet[12 + 8] = 12;
        // The CRC bytes follow the 9 fixed bytes and the 10 timestamp bytes, at PES offset 19.
        packet[12 + 19] = (byte) 0xAB;
        packet[12 + 20] = (byte) 0xCD;
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(sink);
        TsTimestampRewriter rewriter = new TsTimestampRewriter();
        rewriter.beginStream((1L << 33) - 1000L, out, false);
        rewriter.feed(188, packet.clone());
        out.flush();
        byte[] result = sink.toByteArray();
        assertEquals(188, result.length);
        assertEquals(4000L, TsClip.pcr(result, 0));
        assertEquals(12100L, TsClip.readTimestamp(result, 12 + 9));
        assertEquals(8500L, TsClip.readTimestamp(result, 12 + 14));
        assertEquals(0, result[12 + 7] & 0x02);
        assertEquals(0xFF, result[12 + 19] & 0xFF);
        assertEquals(0xFF, result[12 + 20] & 0xFF);
    }

    /** Scrambled packets and packets off the 188-byte grid are refused. */
    @Test
    public void scrambledOrUnalignedInputIsRefused() throws Exception {
        byte[] packet = Arrays.copyOfRange(TsClip.make(1, 900_000L), 376, 564);
        // Sets the scrambling control bits.
        packet[3] |= (byte) 0x80;
        TsTimestampRewriter rewriter = new TsTimestampRewriter();
        rewriter.beginStream(0L, new BufferedOutputStream(new ByteArrayOutputStream()), false);
        try {
            rewriter.feed(188, packet);
            fail();
        } catch (PlaylistIOException expected) {
            assertEquals("Scrambled HLS TS requires adaptive playback", expected.getMessage());
        }
        TsTimestampRewriter half = new TsTimestampRewriter();
        half.beginStream(0L, new BufferedOutputStream(new ByteArrayOutputStream()), false);
        // Only 100 of the 188 bytes are fed, so the reset finds a partial packet.
        half.feed(100, Arrays.copyOfRange(TsClip.make(1, 900_000L), 376, 564));
        try {
            half.reset(0L, null, false);
            fail();
        } catch (Exception expected) {
            assertEquals("Unaligned HLS TS boundary", expected.getMessage());
        }
    }

    /** Bytes before the first run of three sync bytes 188 apart are dropped. */
    @Test
    public void leadingGarbageIsDroppedUntilSync() throws Exception {
        SegmentRecorder store = newStore("rewrite-sync");
        byte[] clip = TsClip.make(120, 900_000L);
        // A stray sync byte, then the first 100 bytes of the clip, start no run of three syncs 188
        // apart; the full clip from offset 103 does.
        byte[] source = concat(new byte[] {0x47, 0x12, 0x34}, Arrays.copyOf(clip, 100), clip);
        try (TsCaptureWriter writer = new TsCaptureWriter(store, false)) {
            writer.write(source.length, source);
        }
        byte[] out = segments(store);
        assertEquals(0, out.length % 188);
        assertEquals(0x47, out[0] & 0xFF);
        // The PID's high bits are zero, as for the PAT that starts the clip.
        assertEquals(0, out[1] & 0x1F);
        // At most 10 of the clip's packets may be lost.
        assertTrue(out.length >= clip.length - 188 * 10);
    }
}
