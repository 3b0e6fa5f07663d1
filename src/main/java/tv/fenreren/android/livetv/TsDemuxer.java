/*
 * Reassembles MPEG-TS PSI sections from packet payloads and reads the program tables. The PAT on
 * PID 0 yields program map PIDs, and each program map table is scanned for audio and H.264
 * streams. feedPacket appends only for a PID that already has an entry in sectionBuffers. When the
 * section is complete, it removes that entry, checks the header flags and the CRC, then updates
 * patPids or pmtPids and reports MPEG audio to the sink the first time it is seen.
 */
package tv.fenreren.android.livetv;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public final class TsDemuxer {
    public final byte[] sectionBuffer = new byte[752];
    public final HashSet<Integer> patPids = new HashSet<>();
    public final HashSet<Integer> pmtPids = new HashSet<>();
    public final HashMap<Integer, ResponseBuffer> pesState = new HashMap<>();
    public final HashMap<Integer, ByteArrayOutputStream> sectionBuffers = new HashMap<>();
    public final HashMap<Integer, Integer> pcrState = new HashMap<>();
    public final SourceEventRelay sink;
    public boolean audioDetected;
    public int patVersion;
    public boolean patSeen;
    public int pmtVersion;
    public boolean pmtSeen;

    public TsDemuxer(SourceEventRelay sourceEventRelay) {
        this.sink = sourceEventRelay;
    }

    public final void feedPacket(int pid, int pos, int length, byte[] src) {
        Integer valueOf = Integer.valueOf(pid);
        // A PID without a buffer is not being collected, and its payload is ignored.
        ByteArrayOutputStream byteArrayOutputStream = sectionBuffers.get(valueOf);
        if (byteArrayOutputStream != null) {
            byteArrayOutputStream.write(src, pos, length);
            // toByteArray copies everything gathered so far, so the checks below always see the
            // section from its first byte.
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (byteArray.length >= 3) {
                // section_length is the low 12 bits of bytes 1 and 2. It counts the bytes after
                // the 3-byte header, including the 4-byte CRC.
                int sectionLength = ((byteArray[1] & 15) << 8) | (byteArray[2] & 255);
                int totalLength = sectionLength + 3; // Section length including 3-byte header
                // A length outside 12..4096 is treated as corrupt, and collection for this PID
                // stops.
                if (totalLength < 12 || totalLength > 4096) {
                    sectionBuffers.remove(valueOf);
                } else if (byteArray.length >= totalLength) {
                    // Any bytes past the end of this section are discarded along with the buffer.
                    sectionBuffers.remove(valueOf);
                    // Requires section_syntax_indicator (top bit of byte 1) and
                    // current_next_indicator (low bit of byte 5), so a table that is not yet
                    // current is skipped.
                    if ((byteArray[1] & 128) == 0 || (byteArray[5] & 1) == 0) {
                        return;
                    }
                    // CRC32 check
                    int crc = -1;
                    // CRC-32 with polynomial 0x04C11DB7, starting from all ones and processing
                    // bits most significant first, with no final xor. Run over the data plus its
                    // stored CRC, it leaves 0 for an intact section.
                    for (int byteIndex = 0; byteIndex < totalLength; byteIndex++) {
                        crc ^= (byteArray[byteIndex] & 255) << 24;
                        for (int bit = 0; bit < 8; bit++) {
                            boolean hasBit = (crc & 0x80000000) != 0;
                            crc <<= 1;
                            if (hasBit) {
                                crc ^= 0x4c11db7;
                            }
                        }
                    }
                    if (crc != 0) {
                        return;
                    }

                    // Program entries are 4 bytes each, starting at byte 8, and must end before
                    // the CRC, which begins at index sectionLength - 1. With sectionLength 13,
                    // only the entry at 8 fits, since 12 <= 12 but 16 > 12.
                    if (pid == 0 && byteArray[0] == 0) {
                        // PAT Parsing
                        for (int entry = 8; entry + 4 <= sectionLength - 1; entry += 4) {
                            int programNumber = ((byteArray[entry] & 255) << 8) | (byteArray[entry + 1] & 255);
                            // Program number 0 points to the network PID rather than a program, so
                            // it is skipped. The stored PID is the low 13 bits.
                            if (programNumber != 0) {
                                patPids.add(((byteArray[entry + 2] & 31) << 8) | (byteArray[entry + 3] & 255));
                            }
                        }
                        return;
                    }

                    // Only table id 2 arriving on a PID that the PAT listed is read as a program
                    // map.
                    if (!patPids.contains(pid) || byteArray[0] != 2) {
                        return;
                    }
                    // PMT Parsing
                    int esPos = 12 + (((byteArray[10] & 15) << 8) | (byteArray[11] & 255));
                    // Each entry holds a type, a 13-bit PID and a 12-bit descriptor length, taking
                    // 5 bytes plus its descriptors, and must fit before the CRC.
                    while (esPos + 5 <= sectionLength - 1) {
                        int streamType = byteArray[esPos] & 255;
                        int infoLength = ((byteArray[esPos + 3] & 15) << 8) | (byteArray[esPos + 4] & 255);
                        // A descriptor run that would reach into the CRC ends the scan.
                        if (esPos + 5 + infoLength > sectionLength - 1) {
                            return;
                        }
                        // Stream types 3 and 4 are MPEG-1 and MPEG-2 audio. The event is emitted
                        // only for the first such stream this demuxer sees.
                        if ((streamType == 3 || streamType == 4) && !audioDetected) {
                            audioDetected = true;
                            sink.emit("format_mpeg_ts_audio");
                        }
                        // Type 27 is H.264 video, and its PID is added to pmtPids.
                        if (streamType == 27) {
                            Integer valueOf2 = ((byteArray[esPos + 1] & 31) << 8) | (byteArray[esPos + 2] & 255);
                            pmtPids.add(valueOf2);
                        }
                        esPos += 5 + infoLength;
                    }
                }
            }
        }
    }
}
