/*
 * Filters an MPEG transport stream into an output stream and smooths jumps in the clock by
 * changing a timestamp offset. write locks onto 188-byte packet boundaries and assembles PES
 * headers across packets to read each packet's timestamp. It holds packets in pendingPackets while
 * a header is incomplete or a jump is suspected, so a jump can be cut between old and new packets.
 * writePacket tracks the PCR PID, detects PCR gaps, computes a new ptsOffset and tells
 * segmentWriter to begin a new stream at it. reset enters a resync mode that passes packets
 * through until a usable PCR arrives, within 64 MiB or 30 s.
 */
package tv.fenreren.android.livetv;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class TransportStreamFilter {
    private static final int DTS_LINGER_US = 90_000;
    private static final long HALF_TS33 = 4294967296L;
    private static final long MAX_BUFFER_BYTES = 2097152;
    private static final long MAX_BUFFER_NANOS = 2000000000;
    private static final long MAX_GAP_US = 900000;
    private static final int MAX_PCR_GAP_PACKETS = 90000;
    private static final int PTS_LINGER_US = 9_000;

    /**
     * The mask, the span 2^33 and the half span 2^32 implement 33-bit timestamp arithmetic.
     */
    private static final long TS33_MASK = 8589934591L;
    private static final long TS33_SPAN = 8589934592L;

    // Signed difference of two 33-bit timestamps, taking wrap-around into account
    public static long ts33Diff(long a, long b) {
        // For example, a = 5 and b = 8589934590 give d = 7, below half, so the result is 7.
        // Swapping them gives d = 8589934585, which is at least half, so the result is -7.
        long d = (a - b) & TS33_MASK;
        return d >= HALF_TS33 ? d - TS33_SPAN : d;
    }

    /**
     * Holds up to three packets, enough to confirm sync bytes at three consecutive packet starts.
     */
    public final byte[] buffer = new byte[564];
    /**
     * Counts bytes passed through while resyncing; reset zeroes it.
     */
    public long bytesWritten;

    public final TsTimestampRewriter segmentWriter = new TsTimestampRewriter();
    public int bufferPos;
    public int discontinuityCount;
    /**
     * Position in pendingPackets of the first packet whose timestamp jumps, or -1 when none has
     * been found.
     */
    public int firstKeyIndex = -1;
    public boolean headerWritten;
    public int maxBufferBytes;
    public final ArrayList<TsPacketHeader> pendingPackets = new ArrayList<>();
    /**
     * One collector per PID, kept only while that PID's PES header is still incomplete.
     */
    public final HashMap<Integer, PesHeaderWriter> pesAssemblers = new HashMap<>();
    public int pcrPid = -1;
    /**
     * For each PID, firstTimestamp holds the latest input timestamp, lastTimestamp holds that
     * value plus ptsOffset, and totalDuration holds the frame interval.
     */
    public final HashMap<Integer, TimingStats> pidTimings = new HashMap<>();
    public int packetCounter;
    /**
     * Added modulo 2^33 to input timestamps and recomputed at each jump.
     */
    public long ptsOffset;
    /**
     * The last input PCR on pcrPid. It is -1 before the first PCR and again after a split.
     */
    public long lastPcr = -1;
    public long lastDiscontinuityPts;
    /**
     * The last PCR plus ptsOffset, the output-time anchor from which the next offset is computed.
     */
    public long basePcr = -1;
    /**
     * The measured spacing between consecutive PCRs. After a jump, the first new PCR is placed
     * this far after basePcr.
     */
    public long pcrInterval = 3000;
    public boolean resyncing;
    public long resyncDeadlineNanos;
    public boolean synced;

    public long startNanos;

    /**
     * Consumes count bytes through the 564-byte window, so input of any size is handled packet by
     * packet. A partial packet stays in buffer until the next call supplies the rest. Each packet
     * is either written at once or parked in pendingPackets.
     */
    public final void write(byte[] data, int count, BufferedOutputStream out) {
        if (!headerWritten) {
            // The start is announced once, with offset 0 and false, unlike the true passed at each
            // jump.
            segmentWriter.beginStream(0, out, false);
            headerWritten = true;
        }
        int offset = 0;
        while (count > 0) {
            int toCopy = Math.min(count, buffer.length - bufferPos);
            System.arraycopy(data, offset, buffer, bufferPos, toCopy);
            bufferPos += toCopy;
            offset += toCopy;
            count -= toCopy;

            // Lock on to three sync bytes spaced one packet apart
            if (!synced && bufferPos >= 564) {
                int found = -1;
                // The scan stops while i + 376 is still inside the window, so all three checked
                // bytes exist.
                for (int i = 0; i + 188 + 188 < bufferPos; i++) {
                    if (buffer[i] == 0x47
                            && buffer[i + 188] == 0x47
                            && buffer[i + 376] == 0x47) {
                        found = i;
                        break;
                    }
                }
                if (found >= 0) {
                    discardBytes(found);
                    synced = true;
                } else {
                    // With no match, only the last 376 bytes are kept, because a run starting
                    // there can still be confirmed once more data arrives.
                    discardBytes(bufferPos - 376);
                }
            }

            while (synced && bufferPos >= 188) {
                // A missing sync byte at a packet start drops lock, and the search above runs
                // again once the window refills.
                if (buffer[0] != 0x47) {
                    synced = false;
                    break;
                }
                TsPacketHeader packet = new TsPacketHeader(buffer);
                // While resyncing, packets skip PES parsing and buffering; writePacket alone
                // decides when resync ends.
                if (resyncing) {
                    writePacket(packet, out);
                    discardBytes(188);
                    continue;
                }

                // If a header finishes in this packet, its collector is removed, so a smaller
                // count afterwards shows that a header was completed.
                int assemblerCountBefore = pesAssemblers.size();
                // A payloadOffset of 188 or more leaves no payload bytes to parse.
                if (packet.payloadOffset < 188) {
                    int pid = packet.pid;
                    PesHeaderWriter writer = pesAssemblers.get(pid);
                    // A payload unit start always drops any unfinished header for the PID. A new
                    // collector starts only when the first payload byte is 0, the first byte of a
                    // PES start code prefix.
                    if (packet.payloadUnitStart) {
                        pesAssemblers.remove(pid);
                        if (packet.packet[packet.payloadOffset] == 0) {
                            writer = new PesHeaderWriter(packet);
                            pesAssemblers.put(pid, writer);
                        } else {
                            writer = null;
                        }
                    }
                    if (writer != null) {
                        // Collect the PES header until its PTS can be read
                        TsPacketHeader dest = writer.sink;
                        int p = packet.payloadOffset;
                        while (p < 188 && !writer.flushed) {
                            writer.headerBytes[writer.bitCount++] = packet.packet[p];
                            int idx = writer.bitCount;
                            int b = writer.headerBytes[idx - 1];
                            // The first three bytes must be 0, 0, 1; any other value abandons the
                            // header.
                            if (idx <= 3 && b != (idx == 3 ? 1 : 0)) {
                                writer.flushed = true;
                                break;
                            }
                            if (idx == 4) {
                                // Stream id 0xBD or 0xC0 to 0xEF is accepted. An id of 0xE0 or
                                // above sets the packet's discontinuity field, which later selects
                                // the 3000 fallback interval and the wider reorder budget in
                                // isDiscontinuity.
                                int sid = writer.headerBytes[3] & 0xFF;
                                if (sid == 0xBD || sid >= 0xC0 && sid <= 0xEF) {
                                    dest.discontinuity = sid >= 0xE0;
                                } else {
                                    writer.flushed = true;
                                    break;
                                }
                            }
                            // The top two bits of byte 6 must be 10, the marker of an optional PES
                            // header.
                            if (idx == 7 && (writer.headerBytes[6] & 0xC0) != 0x80) {
                                writer.flushed = true;
                                break;
                            }
                            if (idx == 9) {
                                // PTS_DTS flags 2 means PTS only, giving a header of 14 bytes, and
                                // flags 3 means PTS and DTS, giving 19 bytes. Flags 0 or 1 carry
                                // no timestamp. The header data length in byte 8 must cover these
                                // fields.
                                int ptsDtsFlags = (writer.headerBytes[7] >>> 6) & 0x03;
                                dest.randomAccess = ptsDtsFlags == 0x03;
                                if (ptsDtsFlags < 0x02) {
                                    writer.flushed = true;
                                    break;
                                }
                                writer.headerLength = 9 + (ptsDtsFlags == 0x03 ? 10 : 5);
                                int maxHeader = 9 + (writer.headerBytes[8] & 0xFF);
                                if (maxHeader < writer.headerLength) {
                                    writer.flushed = true;
                                    break;
                                }
                            }
                            // Bytes keep accumulating until the timestamp fields are complete.
                            // This can span several packets, because the next packet on the PID
                            // resumes at its payloadOffset.
                            if (idx != writer.headerLength || idx < 14) {
                                p++;
                                continue;
                            }
                            // With both fields present the DTS at offset 14 is read, otherwise the
                            // PTS at offset 9. All three marker bits must be set before the 33-bit
                            // value is assembled from its 3-, 15- and 15-bit parts.
                            int off = idx < 19 ? 9 : 14;
                            boolean canRewrite = (writer.headerBytes[off] & 1) != 0
                                    && (writer.headerBytes[off + 2] & 1) != 0
                                    && (writer.headerBytes[off + 4] & 1) != 0;
                            if (canRewrite) {
                                long tsValue = (((long) writer.headerBytes[off] & 0x0E) << 29
                                        | ((long) writer.headerBytes[off + 1] & 0xFF) << 22
                                        | ((long) writer.headerBytes[off + 2] & 0xFE) << 14
                                        | ((long) writer.headerBytes[off + 3] & 0xFF) << 7
                                        | ((long) writer.headerBytes[off + 4] & 0xFE) >>> 1);
                                // The packet that completes the header carries the timestamp in
                                // lastPosition, which the rest of the class tests with >= 0.
                                dest.lastPosition = tsValue;
                            }
                            writer.flushed = true;
                            break;
                        }
                        // Finished or rejected headers leave the map, so an empty map means no
                        // header is pending on any PID.
                        if (writer.flushed) {
                            pesAssemblers.remove(pid);
                        }
                    }
                }
                // True when this packet completed a header, whether or not that header yielded a
                // timestamp.
                boolean completedPesStart = packet.lastPosition >= 0 || pesAssemblers.size() < assemblerCountBefore;
                // Packets are buffered while earlier packets are pending, while any header is
                // incomplete, or when this packet's timestamp jumps, so output order is preserved.
                if (!pendingPackets.isEmpty() || !pesAssemblers.isEmpty()
                        || isDiscontinuity(packet)) {
                    if (pendingPackets.isEmpty()) {
                        // The 2 s age limit counts from the first buffered packet.
                        startNanos = System.nanoTime();
                    }
                    if (!packet.splicing) {
                        // Buffered packets get their own 188-byte copy, so later shifts of buffer
                        // cannot change them; splicing records that the copy exists.
                        packet.packet = Arrays.copyOf(packet.packet, 188);
                        packet.splicing = true;
                    }
                    pendingPackets.add(packet);
                    maxBufferBytes = Math.max(maxBufferBytes, pendingPackets.size() * 188);
                    // Buffering is bounded at 2 MiB, about 11155 packets, or 2 s of wall time.
                    // Reaching either limit writes everything out unchanged.
                    if (pendingPackets.size() * 188 >= MAX_BUFFER_BYTES
                            || System.nanoTime() - startNanos > MAX_BUFFER_NANOS) {
                        flushPending(out);
                    } else if (pesAssemblers.isEmpty() && (firstKeyIndex >= 0
                            || completedPesStart || packet.pcr >= 0)) {
                        // If no pending packet's timestamp jumps, there is nothing to split, so
                        // the packets are written as they are.
                        if (firstKeyIndex < 0) {
                            for (int i = 0; i < pendingPackets.size(); i++) {
                                if (isDiscontinuity(pendingPackets.get(i))) {
                                    firstKeyIndex = i;
                                    break;
                                }
                            }
                            if (firstKeyIndex < 0) {
                                flushPending(out);
                                // This packet was already added to pendingPackets and written by
                                // the flush, so only its bytes are dropped here.
                                discardBytes(188);
                                continue;
                            }
                        }
                        // Only a PCR on pcrPid can confirm a jump. After a completed header the
                        // check starts at the first jumping packet; otherwise it covers only the
                        // current packet.
                        if (packet.pcr >= 0 || completedPesStart) {
                            for (int i = completedPesStart ? firstKeyIndex : pendingPackets.size() - 1; i < pendingPackets.size(); i++) {
                                TsPacketHeader p = pendingPackets.get(i);
                                int pid = p.pid;
                                long pcr = p.pcr;
                                if (pid == pcrPid && pcr >= 0) {
                                    long gap = ts33Diff(pcr, lastPcr);
                                    // A PCR more than PTS_LINGER_US behind or more than MAX_GAP_US
                                    // ahead of lastPcr is a jump. For example, lastPcr 1000 and
                                    // pcr 1000000 give a gap of 999000, which exceeds 900000.
                                    if (gap < -PTS_LINGER_US || gap > MAX_GAP_US) {
                                        // Split the buffered packets into those before and after the jump
                                        ArrayList<TsPacketHeader> tail = new ArrayList<>();
                                        ArrayList<TsPacketHeader> head = new ArrayList<>();
                                        HashMap<Integer, Boolean> seenPids = new HashMap<>();
                                        LinkedHashMap<Integer, TsPacketHeader> keyByPid =
                                                new LinkedHashMap<>();
                                        boolean unkeyedAfterKey = false;
                                        // Each pending packet goes to head, written after the
                                        // jump, or tail, written before it. A timestamped packet
                                        // goes to head when its own timestamp jumps. An
                                        // untimestamped packet follows its PID's last timestamped
                                        // packet. The PCR packet and everything after it on its
                                        // PID go to head. A non-jumping timestamp after a jumping
                                        // one on the same PID prevents a clean split.
                                        for (TsPacketHeader hp : pendingPackets) {
                                            int ppid = hp.pid;
                                            boolean pidSeen = seenPids.getOrDefault(ppid, false);
                                            boolean keyed;
                                            if (hp.lastPosition >= 0) {
                                                keyed = isDiscontinuity(hp);
                                                if (pidSeen && !keyed) {
                                                    unkeyedAfterKey = true;
                                                    break;
                                                }
                                                seenPids.put(ppid, keyed);
                                                if (keyed) {
                                                    // The first jumping packet of each PID, in buffer
                                                    // order, is that PID's boundary.
                                                    keyByPid.putIfAbsent(ppid, hp);
                                                }
                                            } else {
                                                keyed = pidSeen;
                                            }
                                            if (hp == p) {
                                                seenPids.put(ppid, true);
                                                keyed = true;
                                            }
                                            (keyed ? head : tail).add(hp);
                                        }
                                        // Splitting needs at least one boundary; otherwise
                                        // everything is written unchanged.
                                        if (!unkeyedAfterKey && !keyByPid.isEmpty()) {
                                            // Tail packets are written under the old offset,
                                            // before it changes.
                                            for (TsPacketHeader hp : tail) {
                                                writePacket(hp, out);
                                            }
                                            long bestDts = ts33Diff(pcr, lastPcr);
                                            // The offset first places this PCR one pcrInterval
                                            // after basePcr. For example, basePcr 500000,
                                            // pcrInterval 3000 and pcr 100 give an offset of
                                            // 502900, so the PCR maps to 503000.
                                            long newPcrBase = (basePcr + pcrInterval - pcr) & TS33_MASK;
                                            Collection<TsPacketHeader> boundaries = keyByPid.values();
                                            // Each boundary PID can push the offset later, so that
                                            // its first new timestamp falls after its last output
                                            // timestamp plus one interval, or plus 1 when its
                                            // discontinuity field is false. The latest such
                                            // position wins, compared with wrap-around; PIDs
                                            // without timing are skipped.
                                            for (TsPacketHeader btp : boundaries) {
                                                int bpid = btp.pid;
                                                TimingStats bts = pidTimings.get(bpid);
                                                if (bts == null) {
                                                    continue;
                                                }
                                                long delta = bts.lastTimestamp;
                                                long interval = bts.totalDuration;
                                                if (btp.discontinuity) {
                                                    delta += interval;
                                                } else {
                                                    delta += 1L;
                                                }
                                                long newBase = (delta - btp.lastPosition) & TS33_MASK;
                                                if (ts33Diff(newBase, newPcrBase) > 0) {
                                                    newPcrBase = newBase;
                                                }
                                            }
                                            ptsOffset = newPcrBase;
                                            // The previous output timestamps are re-expressed in
                                            // the new input timeline, so the next interval
                                            // measured in writePacket spans the jump.
                                            rebaseTimestamps();
                                            lastDiscontinuityPts = bestDts;
                                            ++discontinuityCount;
                                            ++packetCounter;
                                            segmentWriter.beginStream(ptsOffset, out, true);
                                            // Clearing lastPcr keeps writePacket from treating the
                                            // head's own PCR as another jump and from learning an
                                            // interval from it.
                                            lastPcr = -1;
                                            for (TsPacketHeader hp : head) {
                                                writePacket(hp, out);
                                            }
                                            pendingPackets.clear();
                                            firstKeyIndex = -1;
                                        } else {
                                            flushPending(out);
                                        }
                                        // Only the first jump found is handled for each incoming
                                        // packet.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The packet is now held in pendingPackets or was written by a flush, so its
                    // bytes in buffer can be dropped.
                    discardBytes(188);
                    continue;
                }
                // With nothing pending and no jump, the packet goes straight out from buffer
                // before its bytes are dropped.
                writePacket(packet, out);
                discardBytes(188);
            }
        }
    }

    public final void rebaseTimestamps() {
        for (TimingStats ts : pidTimings.values()) {
            // For example, lastTimestamp 10000 with a new ptsOffset of 12000 stores 8589932592,
            // which ts33Diff treats as -2000.
            ts.firstTimestamp = (ts.lastTimestamp - ptsOffset) & TS33_MASK;
        }
    }

    public final void flushPending(BufferedOutputStream out) {
        // Pending packets are written in order, and writePacket still applies its own jump
        // handling to each one. Every partial header is then forgotten, so packets that follow on
        // those PIDs carry no timestamp until their next payload unit start.
        for (TsPacketHeader packet : pendingPackets) {
            writePacket(packet, out);
        }
        pendingPackets.clear();
        pesAssemblers.clear();
        firstKeyIndex = -1;
    }

    /**
     * Feeds one packet to segmentWriter and updates the clock state. It reads the PID and PCR
     * again from the raw bytes, ends resync or detects a PCR jump, sets a new offset on a jump,
     * learns the PCR interval, and records per-PID timing for packets that carry a timestamp. The
     * first PID seen with a PCR becomes pcrPid and is never changed afterwards.
     */
    public final void writePacket(TsPacketHeader packet, BufferedOutputStream out) {
        try {
            int pid = ((packet.packet[1] & 0x1F) << 8 | (packet.packet[2] & 0xFF)) & 0x1FFF;
            long pcr = -1;
            if ((packet.packet[3] & 0x20) != 0) {
                int adaptationLength = packet.packet[4] & 0xFF;
                // A PCR is read only when an adaptation field of length 7 to 183 is present with
                // the PCR flag set. The 33-bit base comes from bytes 6 to 9 plus the top bit of
                // byte 10; the extension is ignored.
                if (adaptationLength >= 7 && adaptationLength <= 183
                        && (packet.packet[5] & 0x10) != 0) {
                    pcr = ((long) packet.packet[6] & 0xFF) << 25
                            | ((long) packet.packet[7] & 0xFF) << 17
                            | ((long) packet.packet[8] & 0xFF) << 9
                            | ((long) packet.packet[9] & 0xFF) << 1
                            | ((long) packet.packet[10] & 0x80) >>> 7;
                    if (pcrPid < 0) {
                        pcrPid = pid;
                    }
                }
            }
            boolean newPcrPosition = false;
            boolean jumped = false;
            if (resyncing) {
                // Resyncing gives up after 64 MiB or once the deadline has passed
                bytesWritten += 188;
                if (bytesWritten > 67108864L
                        || System.nanoTime() > resyncDeadlineNanos) {
                    // This bare IOException leaves through the catch below and reaches the caller
                    // of write unwrapped.
                    throw new java.io.IOException();
                }
                if (pid == pcrPid && pcr >= 0) {
                    long pcrDelta = ts33Diff(pcr, lastPcr);
                    // Resync ends with a new offset when the PCR is more than 900000 ahead, more
                    // than 8100000 behind, or behind with the adaptation field's discontinuity
                    // indicator set. A PCR simply ahead of lastPcr ends resync under the old
                    // offset. An equal PCR, or one slightly behind, keeps resyncing.
                    if (pcrDelta > DTS_LINGER_US * 10L || pcrDelta < -8_100_000L
                            || pcrDelta < 0 && (packet.packet[5] & 0x80) != 0) {
                        lastDiscontinuityPts = pcrDelta;
                        ++discontinuityCount;
                        ptsOffset = (basePcr + pcrInterval - pcr) & TS33_MASK;
                        rebaseTimestamps();
                        resyncing = false;
                        jumped = true;
                        newPcrPosition = true;
                    } else if (pcrDelta > 0) {
                        resyncing = false;
                        jumped = true;
                    }
                }
            }
            if (!resyncing) {
                // A jump already handled in resync skips this check, so one PCR never sets the
                // offset twice.
                if (!jumped && pid == pcrPid && pcr >= 0 && lastPcr >= 0) {
                    long pcrGap = ts33Diff(pcr, lastPcr);
                    if (pcrGap < -PTS_LINGER_US || pcrGap > MAX_GAP_US) {
                        lastDiscontinuityPts = pcrGap;
                        ++discontinuityCount;
                        ptsOffset = (basePcr + pcrInterval - pcr) & TS33_MASK;
                        rebaseTimestamps();
                        jumped = true;
                        newPcrPosition = true;
                    }
                }
                if (jumped) {
                    // Each jump, including a resync that ended without a new offset, starts a new
                    // stream before this packet is fed.
                    segmentWriter.beginStream(ptsOffset, out, true);
                }
                if (pid == pcrPid && pcr >= 0 && lastPcr >= 0 && !newPcrPosition) {
                    // The interval uses the raw difference modulo 2^33 and accepts only 1 to
                    // 89999. A PCR that set a new offset is excluded, and after a split (lastPcr
                    // -1) the whole step is skipped.
                    long pcrDelta = pcr - lastPcr & TS33_MASK;
                    if (pcrDelta > 0 && pcrDelta < MAX_PCR_GAP_PACKETS) {
                        pcrInterval = pcrDelta;
                    }
                }
                if (pid == pcrPid && pcr >= 0) {
                    lastPcr = pcr;
                    basePcr = pcr + ptsOffset & TS33_MASK;
                }
                segmentWriter.feed(188, packet.packet);
                // Packets without a timestamp leave per-PID timing unchanged.
                if (packet.lastPosition < 0) {
                    return;
                }
                Integer timingKey = packet.pid;
                TimingStats previous = pidTimings.get(timingKey);
                // Until an interval is measured, the fallback is 3000 when the discontinuity field
                // is set and 1920 otherwise. A measured gap of 1 to 89999 from the previous input
                // timestamp replaces it; for example, 90000 followed by 93600 gives 3600.
                int fallbackInterval = packet.discontinuity ? 3000 : 1920;
                long interval = previous == null ? fallbackInterval : previous.totalDuration;
                if (previous != null) {
                    long currentInterval = ts33Diff(packet.lastPosition, previous.firstTimestamp);
                    if (currentInterval > 0 && currentInterval < 90_000L) {
                        interval = currentInterval;
                    }
                }
                if (previous == null) {
                    TimingStats timing = new TimingStats();
                    timing.firstTimestamp = packet.lastPosition;
                    timing.lastTimestamp = (packet.lastPosition + ptsOffset) & TS33_MASK;
                    timing.totalDuration = interval;
                    pidTimings.put(timingKey, timing);
                } else {
                    previous.firstTimestamp = packet.lastPosition;
                    previous.lastTimestamp = (packet.lastPosition + ptsOffset) & TS33_MASK;
                    previous.totalDuration = interval;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares a packet's timestamp with its PID's previous input timestamp, or with lastPcr for a
     * PID not yet seen. Before the first PCR, or for a packet without a timestamp, nothing counts
     * as a jump. A step back is allowed up to 9000, or 90000 when the discontinuity field is set
     * without randomAccess, and a step forward up to 900000. For example, previous 180000 and
     * current 175000 give -5000, which is not a jump.
     */
    public final boolean isDiscontinuity(TsPacketHeader packet) {
        if (packet.lastPosition < 0 || lastPcr < 0) {
            return false;
        }
        Integer timingKey = packet.pid;
        TimingStats previous = pidTimings.get(timingKey);
        long previousDts = previous == null ? lastPcr : previous.firstTimestamp;
        long delta = ts33Diff(packet.lastPosition, previousDts);
        long reorderBudget = PTS_LINGER_US;
        if (packet.discontinuity && !packet.randomAccess) {
            reorderBudget = DTS_LINGER_US;
        }
        return delta < -reorderBudget || delta > MAX_GAP_US;
    }

    public final void discardBytes(int count) {
        // Moves the remaining bufferPos - count bytes to the front; count must not exceed
        // bufferPos.
        System.arraycopy(buffer, count, buffer, 0, bufferPos - count);
        bufferPos -= count;
    }

    /**
     * Before any PCR has been seen it returns false and changes nothing. Otherwise it drops
     * buffered bytes, pending packets and partial headers, and enters resync with a fresh 64 MiB
     * and 30 s budget. ptsOffset, basePcr, lastPcr and per-PID timing are kept, so the output
     * clock continues from where it was.
     */
    public final boolean reset() {
        if (lastPcr < 0) {
            return false;
        }
        pendingPackets.clear();
        pesAssemblers.clear();
        firstKeyIndex = -1;
        bufferPos = 0;
        synced = false;
        resyncing = true;
        bytesWritten = 0;
        resyncDeadlineNanos = System.nanoTime() + 30_000_000_000L;
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
