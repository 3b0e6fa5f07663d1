/*
 * Re-times an MPEG-TS stream of 188-byte packets. feed cuts the incoming bytes into packets, and
 * rewritePacket shifts each packet's PCR and PES PTS, DTS and ESCR by timestampShift. It also
 * renumbers continuity counters so that output continues across reset calls. After a discontinuity
 * reset, or while no anchor exists yet, packets are held in preAnchorPackets until a PES header
 * with a PTS fixes the shift, and are then replayed. Packets whose PES header spans several
 * packets wait in writeQueue until every pending header is complete, so they can be patched before
 * being written in arrival order. All per-PID state lives in 8192-entry arrays indexed by PID.
 */
package tv.fenreren.android.livetv;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public final class TsTimestampRewriter {
   /**
    * Collects one packet across feed calls. packetOffset counts the filled bytes and must be 0
    * whenever reset runs.
    */
   public final byte[] packetBuffer = new byte[188];
   public int packetOffset;
   public BufferedOutputStream output;
   /**
    * Incremented by each reset. A PID whose pidEpoch entry differs from it is seeing its first
    * packet since that reset.
    */
   public int epoch;
   public final int[] pidEpoch = new int[8192];
   /**
    * Added mod 16 to each continuity counter of the PID. It is recomputed on the PID's first
    * packet of each epoch.
    */
   public final int[] continuityOffset = new int[8192];
   /**
    * The last counter value assigned by rewritePacket, or -1 before any.
    */
   public final int[] lastContinuity = new int[8192];
   /**
    * The last counter actually written to output. reset copies it back into lastContinuity for
    * PIDs whose queued packets it drops.
    */
   public final int[] lastContinuityOut = new int[8192];
   public final int[] pidEpochPts = new int[8192];
   /**
    * The last rewritten PCR base per PID, or -1. It is used to judge whether the next epoch's
    * first PCR continues smoothly.
    */
   public final long[] lastPts = new long[8192];
   /**
    * Set once, from the first anchor: that anchor's raw PTS minus its start expressed in ticks,
    * mod 2^33.
    */
   public long ptsOffset;
   /**
    * Added mod 2^33 to every PCR, PTS, DTS and ESCR value.
    */
   public long timestampShift;
   public long clockBase;
   public boolean anchored;
   /**
    * While this is false, feed buffers packets instead of rewriting them.
    */
   public boolean awaitingAnchor;
   public final ArrayList preAnchorPackets = new ArrayList();
   public final PacketSyncBuffer[] anchorPes = new PacketSyncBuffer[8192];
   /**
    * Holds, per PID, a header split across packets whose packets wait in writeQueue.
    * pendingPesCount counts the non-null entries, and the queue drains only when that count is 0.
    */
   public final PacketSyncBuffer[] pendingPes = new PacketSyncBuffer[8192];
   public int pendingPesCount;
   public final ArrayDeque writeQueue = new ArrayDeque();

   public TsTimestampRewriter() {
      // -1 marks a PID with no counter or PCR seen yet.
      Arrays.fill(this.lastContinuity, -1);
      Arrays.fill(this.lastContinuityOut, -1);
      Arrays.fill(this.lastPts, -1L);
   }

   public final void beginStream(long basePtsTicks, BufferedOutputStream output, boolean clockChanged) {
      // Resets with clockBase 0, then imposes the given shift masked to 33 bits. The following
      // packets therefore go straight to rewritePacket with no anchor search.
      this.reset(0L, output, clockChanged);
      this.timestampShift = basePtsTicks & 8589934591L;
      this.anchored = true;
      this.awaitingAnchor = true;
   }

   public final void feed(int length, byte[] data) throws PlaylistIOException {
      int sourceOffset = 0;

      while (length > 0) {
         // Example: with packetOffset 100 and 500 bytes arriving, 88 bytes complete the current
         // packet. The loop then completes two more packets from 412 bytes and leaves 36 bytes
         // buffered.
         int copy = Math.min(length, 188 - this.packetOffset);
         System.arraycopy(data, sourceOffset, this.packetBuffer, this.packetOffset, copy);
         sourceOffset += copy;
         this.packetOffset += copy;
         int remaining = length - copy;
         int total = this.packetOffset;
         if (total == 188) {
            byte[] packet = this.packetBuffer;
            // payloadOffset also throws on a packet that does not start with the sync byte.
            int payloadOffset = payloadOffset(packet);
            int pid = getPid(packet);
            if ((packet[3] & 192) != 0) {
               throw new PlaylistIOException("Scrambled HLS TS requires adaptive playback");
            }

            if (!this.awaitingAnchor) {
               // Packets are held back until a PES timestamp fixes the presentation clock
               byte[] copyPacket = packet.clone();
               this.preAnchorPackets.add(copyPacket);
               // 2097152 bytes hold 11155 whole packets, so the 11156th buffered packet throws.
               if (this.preAnchorPackets.size() * 188 > 2097152) {
                  throw new PlaylistIOException("HLS TS has no bounded presentation-clock anchor");
               }

               PacketSyncBuffer sync = null;
               // A packet without payload (offset 188) leaves header collection unchanged.
               if (payloadOffset < 188) {
                  boolean start = (copyPacket[1] & 0x40) != 0;
                  sync = this.anchorPes[pid];
                  // A new payload unit discards any partial header for the PID. Collection
                  // restarts only if a start code opens the payload.
                  if (start) {
                     this.anchorPes[pid] = null;
                     if (hasPesStartCode(payloadOffset, copyPacket)) {
                        sync = new PacketSyncBuffer(this.clockBase);
                        this.anchorPes[pid] = sync;
                     } else {
                        sync = null;
                     }
                  }

                  if (sync != null) {
                     sync.scanBytes(payloadOffset, copyPacket);
                     if (sync.finished) {
                        this.anchorPes[pid] = null;
                     }
                  }
               }

               // An anchor needs a complete header of at least 14 bytes (9 fixed bytes plus a
               // 5-byte PTS at offset 9) with PTS flag bits set.
               if (sync != null && sync.finished && sync.writeIndex >= 14 && (sync.buffer[7] & 192) != 0) {
                  byte[] block = sync.buffer;
                  long rawPts = readPts(9, block);
                  long startTicks;
                  if (!this.anchored) {
                     // startOffset is converted at 90 ticks per 1000 units, split into two terms
                     // to keep the product small. Example: 2,500,750 gives 2500*90 + 750*90/1000 =
                     // 225067.
                     startTicks = sync.startOffset / 1000L * 90L + sync.startOffset % 1000L * 90L / 1000L;
                     // Only the first anchor sets ptsOffset, so that anchor ends up with a shift
                     // of 0.
                     this.ptsOffset = rawPts - (startTicks & 8589934591L) & 8589934591L;
                     this.anchored = true;
                  }

                  startTicks = sync.startOffset / 1000L * 90L + sync.startOffset % 1000L * 90L / 1000L;
                  // Output PTS becomes startTicks + ptsOffset. Example: the first anchor has start
                  // 0 and raw 900000, giving ptsOffset 900000. A later anchor with startTicks
                  // 900000 and raw 50000 gets shift 1,750,000, which maps 50000 to 1,800,000.
                  this.timestampShift = (startTicks & 8589934591L) + this.ptsOffset - rawPts & 8589934591L;
                  this.awaitingAnchor = true;
                  Arrays.fill(this.anchorPes, null);
                  // The buffer is copied and cleared before replay. The replayed packets, the
                  // anchor packet among them, are already private clones, hence
                  // fromPreAnchorReplay is true.
                  ArrayList packets = new ArrayList(this.preAnchorPackets);
                  this.preAnchorPackets.clear();

                  for (byte[] preAnchorPacket : (ArrayList<byte[]>)packets) {
                     this.rewritePacket(preAnchorPacket, true);
                  }
               }
            } else {
               // packetBuffer itself is passed here, so rewritePacket clones it before queuing
               // because the next feed overwrites it.
               this.rewritePacket(packet, false);
            }

            this.packetOffset = 0;
         }

         length = remaining;
      }
   }

   public final void reset(long clockBase, BufferedOutputStream output, boolean isDiscontinuity) {
      // A reset must fall exactly on a packet boundary.
      if (this.packetOffset != 0) {
         throw sneakyThrow(new PlaylistIOException("Unaligned HLS TS boundary"));
      } else {
         this.output = output;
         this.clockBase = clockBase;
         if (isDiscontinuity) {
            // A clock change is refused while packets still wait for an anchor.
            if (!this.preAnchorPackets.isEmpty()) {
               throw sneakyThrow(new PlaylistIOException("HLS clock changed before a presentation anchor"));
            }
            // PIDs whose PES header is still incomplete lose their queued packets
            HashSet flushPids = new HashSet();

            for (int pid = 0; pid < this.pendingPes.length; pid++) {
               if (this.pendingPes[pid] != null) {
                  flushPids.add(pid);
               }
            }
            Iterator queued = this.writeQueue.iterator();

            while (queued.hasNext()) {
               if (flushPids.contains(getPid((byte[])queued.next()))) {
                  queued.remove();
               }
            }
            Arrays.fill(this.pendingPes, null);
            this.pendingPesCount = 0;
            // With no pending headers left, this writes the rest of the queue.
            this.flushQueue();

            for (Integer pid : (HashSet<Integer>)flushPids) {
               // The dropped packets never reached output, so counting resumes from the last
               // counter that was written.
               this.lastContinuity[pid] = this.lastContinuityOut[pid];
            }

            this.preAnchorPackets.clear();
            Arrays.fill(this.anchorPes, null);
            // Makes feed buffer the following packets until a new anchor sets timestampShift.
            this.awaitingAnchor = false;
         }

         this.epoch++;
         // The counter reaches 0 again only after the int wraps around. Clearing the arrays at
         // that point stops stale entries from matching the new epoch.
         if (this.epoch == 0) {
            Arrays.fill(this.pidEpoch, 0);
            Arrays.fill(this.pidEpochPts, 0);
            this.epoch = 1;
         }

         // Until the first anchor, every reset keeps feed buffering.
         if (!this.anchored) {
            this.awaitingAnchor = false;
         }
      }
   }

   public final void flushQueue() {
      // Nothing is written while any PID's header is incomplete, so queued packets keep their
      // order and can still be patched.
      if (this.pendingPesCount == 0) {
         while (!this.writeQueue.isEmpty()) {
            byte[] queued = (byte[])this.writeQueue.remove();
            try {
               this.output.write(queued, 0, 188);
            } catch (IOException e) {
               throw sneakyThrow(e);
            }
            int counterPid = getPid(queued);
            int newCount = queued[3] & 15;
            this.lastContinuityOut[counterPid] = newCount;
         }
      }
   }

   public final void rewritePacket(byte[] outputPacket, boolean fromPreAnchorReplay) throws PlaylistIOException {
      int pid = getPid(outputPacket);
      int payloadOffset = payloadOffset(outputPacket);
      // Bit 0 of this value marks payload and bit 1 marks an adaptation field.
      int adaptationControl = outputPacket[3] >>> 4 & 3;
      boolean freshEpoch = this.pidEpoch[pid] != this.epoch;
      if (freshEpoch) {
         // Continuity counters are shifted so they follow on from the last written packet
         this.pidEpoch[pid] = this.epoch;
         int counterLow = outputPacket[3] & 15;
         int expected;
         if (this.lastContinuity[pid] >= 0) {
            // The counter advances only when the packet carries payload. Example: last counter 5
            // and an incoming payload packet with counter 12 give expected 6 and offset (6-12)&15
            // = 10, so a later counter 13 becomes 7.
            expected = this.lastContinuity[pid] + (adaptationControl & 1) & 15;
         } else {
            expected = counterLow;
         }

         this.continuityOffset[pid] = expected - counterLow & 15;
      }

      // A control value of 0 leaves the counter untouched.
      if (adaptationControl != 0) {
         outputPacket[3] = (byte)(outputPacket[3] & 240 | outputPacket[3] + this.continuityOffset[pid] & 15);
         this.lastContinuity[pid] = outputPacket[3] & 15;
      }

      byte mandatoryFlags;
      if ((outputPacket[3] >>> 4 & 2) != 0) {
         int adaptationLength = outputPacket[4] & 255;
         if (adaptationLength >= 1) {
            mandatoryFlags = outputPacket[5];
            // Requires the PCR flag and room for the 6-byte PCR. Only the 33-bit base is shifted;
            // the remaining bits of byte 10 and byte 11 are kept.
            if ((mandatoryFlags & 16) != 0 && adaptationLength >= 7) {
               long pcrBase = (outputPacket[6] & 255L) << 25
                  | (outputPacket[7] & 255L) << 17
                  | (outputPacket[8] & 255L) << 9
                  | (outputPacket[9] & 255L) << 1
                  | (outputPacket[10] & 128L) >>> 7;
               long shiftedPcr = pcrBase + this.timestampShift;
               long maskedPcr = shiftedPcr & 8589934591L;
               outputPacket[6] = (byte)(maskedPcr >>> 25);
               outputPacket[7] = (byte)(maskedPcr >>> 17);
               outputPacket[8] = (byte)(maskedPcr >>> 9);
               outputPacket[9] = (byte)(maskedPcr >>> 1);
               outputPacket[10] = (byte)((shiftedPcr & 1L) << 7 | outputPacket[10] & 127);

               long delta;
               // With no earlier PCR the value is Long.MAX_VALUE, so the discontinuity indicator
               // stays set.
               if (this.lastPts[pid] < 0L) {
                  delta = Long.MAX_VALUE;
               } else {
                  delta = maskedPcr - this.lastPts[pid] & 8589934591L;
                  // Masked differences of 2^32 or more count as backward jumps: 8589934000 becomes
                  // -592. A forward step from 1,000,000 to 1,045,000 gives 45000.
                  if (delta >= 4294967296L) {
                     delta -= 8589934592L;
                  }
               }

               // The discontinuity indicator is cleared when the first PCR of an epoch continues within one second
               if (this.pidEpochPts[pid] != this.epoch && delta >= 0L && delta < 90000L) {
                  outputPacket[5] = (byte)(mandatoryFlags & 0x7F);
               }

               this.pidEpochPts[pid] = this.epoch;
               this.lastPts[pid] = maskedPcr;
            } else if (freshEpoch) {
               outputPacket[5] = (byte)(mandatoryFlags & 0x7F);
            }
         }
      }

      boolean payloadStart = (outputPacket[1] & 0x40) != 0;
      PacketSyncBuffer pending = this.pendingPes[pid];
      // A new payload unit arriving while this PID's header is still incomplete means that header
      // can never be completed.
      boolean lostPesHeader = payloadStart && pending != null;
      if (lostPesHeader) {
         throw new PlaylistIOException("PES header interrupted before completion");
      }

      // hasPesStartCode also accepts a start code cut off by the packet end, and pesHeaderLength
      // then reports that case as 0.
      boolean pesStart = payloadStart && payloadOffset < 188 && hasPesStartCode(payloadOffset, outputPacket);
      boolean addedPendingPes = false;
      int headerLength = -1;
      if (pesStart) {
         headerLength = pesHeaderLength(outputPacket, payloadOffset, 188 - payloadOffset);
         // 0 means the header does not fit in this packet and must be collected across packets. -1
         // means there is no optional header to rewrite.
         if (headerLength == 0) {
            addedPendingPes = true;
         }
      }

      // The packet is queued if anything is already queued (to keep order), if this PID has a
      // pending header, or if a new one starts here.
      boolean appendOriginal = !this.writeQueue.isEmpty() || pending != null || addedPendingPes;
      byte[] overwritePacket = outputPacket;
      // Replayed packets are already copies, but packetBuffer is reused by feed.
      if (appendOriginal && !fromPreAnchorReplay) {
         overwritePacket = (byte[])outputPacket.clone();
      }

      if (appendOriginal) {
         this.writeQueue.add(overwritePacket);
         // The same 2 MiB cap as preAnchorPackets applies: at most 11155 packets.
         if (this.writeQueue.size() * 188 > 2097152) {
            throw new PlaylistIOException("Unbounded split PES header");
         }
      }

      if (pending != null) {
         byte[] pendingBuffer = pending.buffer;
         // Bytes are collected together with their source packet and offset so that the patched
         // header can be scattered back.
         pending.scanBytes(payloadOffset, overwritePacket);
         if (pending.finished) {
            headerLength = pending.writeIndex;
            // The assembled header is patched as a whole. Each byte is then copied back into the
            // queued, still unwritten packet it came from.
            rewritePesTimestamps(this.timestampShift, pendingBuffer, 0, headerLength);

            for (int copyIndex = 0; copyIndex < pending.writeIndex; copyIndex++) {
               byte[] targetPkt = pending.packetRefs[copyIndex];
               int targetOff = pending.packetOffsets[copyIndex];
               targetPkt[targetOff] = pendingBuffer[copyIndex];
            }

            this.pendingPes[pid] = null;
            this.pendingPesCount--;
         }
      } else if (pesStart) {
         if (addedPendingPes) {
            PacketSyncBuffer newPending = new PacketSyncBuffer(this.clockBase);
            newPending.scanBytes(payloadOffset, overwritePacket);
            // The scan may still complete within this same packet.
            if (newPending.finished) {
               headerLength = newPending.writeIndex;
               rewritePesTimestamps(this.timestampShift, newPending.buffer, 0, headerLength);

               for (int copyIndex = 0; copyIndex < newPending.writeIndex; copyIndex++) {
                  byte[] targetPkt = newPending.packetRefs[copyIndex];
                  int targetOff = newPending.packetOffsets[copyIndex];
                  targetPkt[targetOff] = newPending.buffer[copyIndex];
               }
            } else {
               this.pendingPes[pid] = newPending;
               this.pendingPesCount++;
            }
         } else if (headerLength > 0) {
            // The whole header lies in this packet, so it is patched in place.
            rewritePesTimestamps(this.timestampShift, overwritePacket, payloadOffset, headerLength);
         }
      }

      if (!appendOriginal) {
         try {
            this.output.write(overwritePacket, 0, 188);
         } catch (IOException e) {
            throw sneakyThrow(e);
         }
         int pidOut = getPid(overwritePacket);
         int lastCont = overwritePacket[3] & 15;
         this.lastContinuityOut[pidOut] = lastCont;
      } else if (this.pendingPesCount == 0) {
         this.flushQueue();
      }
   }

   public static int pesHeaderLength(byte[] data, int start, int available) throws PlaylistIOException {
      // Returns 0 when more bytes are needed, and -1 when there is no start code or the stream id
      // is one that MPEG-2 systems define without an optional PES header. Otherwise it returns the
      // full header length.
      if (available < 3) {
         return 0;
      } else if (data[start] == 0 && data[start + 1] == 0 && data[start + 2] == 1) {
         if (available < 4) {
            return 0;
         } else {
            int streamId = data[start + 3] & 0xFF;
            if (streamId != 188
               && streamId != 190
               && streamId != 191
               && streamId != 240
               && streamId != 241
               && streamId != 242
               && streamId != 248
               && streamId != 255) {
               if (available < 7) {
                  return 0;
               } else if ((data[start + 6] & 192) != 128) {
                  throw new PlaylistIOException("Unsupported HLS PES timestamp syntax");
               } else if (available < 9) {
                  return 0;
               } else {
                  // Example: a header data length of 5 gives 14, the size of a header carrying
                  // only a PTS.
                  int headerLength = 9 + (data[start + 8] & 255);
                  return available < headerLength ? 0 : headerLength;
               }
            } else {
               return -1;
            }
         }
      } else {
         return -1;
      }
   }

   public static boolean hasPesStartCode(int offset, byte[] packet) {
      // Bytes past the packet end count as matching, so a start code cut by the boundary is
      // accepted.
      int available = 188 - offset;
      return available > 0
         && packet[offset] == 0
         && (available < 2 || packet[offset + 1] == 0)
         && (available < 3 || packet[offset + 2] == 1);
   }

   public static long readPts(int offset, byte[] data) throws PlaylistIOException {
      // The marker bits at the end of bytes 0, 2 and 4 must be set. The 33 bits come from bits 3-1
      // of byte 0, all of byte 1, bits 7-1 of byte 2, all of byte 3 and bits 7-1 of byte 4.
      if ((data[offset] & 1) != 0 && (data[offset + 2] & 1) != 0 && (data[offset + 4] & 1) != 0) {
         return (data[offset] & 14L) << 29
            | (data[offset + 1] & 255L) << 22
            | (data[offset + 2] & 254L) << 14
            | (data[offset + 3] & 255L) << 7
            | (data[offset + 4] & 254L) >>> 1;
      } else {
         throw new PlaylistIOException("Invalid PES timestamp markers");
      }
   }

   public static void writePts(byte[] data, int offset, long deltaTicks) throws PlaylistIOException {
      // Adds the delta mod 2^33 and writes the value back, keeping the 4-bit prefix and the marker
      // bits.
      long pts = readPts(offset, data) + deltaTicks & 8589934591L;
      data[offset] = (byte)(data[offset] & 241 | pts >>> 29 & 14L);
      data[offset + 1] = (byte)(pts >>> 22);
      data[offset + 2] = (byte)(data[offset + 2] & 1 | pts >>> 14 & 254L);
      data[offset + 3] = (byte)(pts >>> 7);
      data[offset + 4] = (byte)(pts << 1 & 254L | data[offset + 4] & 1);
   }

   public static void checkFieldBounds(int start, int fieldLength, int end) throws PlaylistIOException {
      if (start + fieldLength > end) {
         throw new PlaylistIOException("Truncated PES timestamp field");
      }
   }

   public static void rewritePesTimestamps(long deltaTicks, byte[] packet, int offset, int length) throws PlaylistIOException {
      // Headers shorter than the 9 fixed bytes are left unchanged.
      if (length >= 9) {
         byte[] pkt = packet;
         int pesOffset = offset;
         int flags = pkt[offset + 7];
         int cursor = offset + 9;
         int headerEnd = offset + length;
         int ptsDtsFlags = (flags & 255) >>> 6;
         // Flags 01 (DTS without PTS) are rejected. 10 means a PTS only, and 11 means a PTS
         // followed by a DTS.
         if (ptsDtsFlags == 1) {
            throw new PlaylistIOException("Invalid PES timestamp flags");
         } else {
            if (ptsDtsFlags >= 2) {
               checkFieldBounds(cursor, 5, headerEnd);
               writePts(pkt, cursor, deltaTicks);
               cursor += 5;
            }

            if (ptsDtsFlags == 3) {
               checkFieldBounds(cursor, 5, headerEnd);
               writePts(pkt, cursor, deltaTicks);
               cursor += 5;
            }

            int idx;
            // The ESCR is 6 bytes holding a 33-bit base split around marker bits. It is shifted
            // like the PTS, while the reserved, marker and extension bits are kept.
            if ((flags & 32) != 0) {
               checkFieldBounds(cursor, 6, headerEnd);
               byte first = pkt[cursor];
               long escr = ((long)first & 56L) << 27
                  | ((long)first & 3L) << 28
                  | (pkt[cursor + 1] & 255L) << 20
                  | ((long)pkt[cursor + 2] & 248L) << 12
                  | ((long)pkt[cursor + 2] & 3L) << 13
                  | (pkt[cursor + 3] & 255L) << 5
                  | (pkt[cursor + 4] & 248L) >>> 3;
               escr = escr + deltaTicks & 8589934591L;
               pkt[cursor] = (byte)(first & 196 | escr >>> 27 & 56L | escr >>> 28 & 3L);
               pkt[cursor + 1] = (byte)(escr >>> 20);
               idx = cursor + 2;
               pkt[idx] = (byte)(pkt[idx] & 4 | escr >>> 12 & 248L | escr >>> 13 & 3L);
               idx = cursor + 3;
               pkt[idx] = (byte)(escr >>> 5);
               idx = cursor + 4;
               pkt[idx] = (byte)(escr << 3 & 248L | pkt[idx] & 7);
               cursor += 6;
            }

            // The ES rate, trick mode and additional copy fields are skipped without bounds
            // checks; the final check at the end catches any overrun.
            if ((flags & 16) != 0) {
               cursor += 3;
            }

            if ((flags & 8) != 0) {
               cursor++;
            }

            if ((flags & 4) != 0) {
               cursor++;
            }

            if ((flags & 2) != 0) {
               // The CRC field is removed and the header is padded with stuffing bytes
               checkFieldBounds(cursor, 2, headerEnd);
               // The header length stays the same, so the packet layout does not move.
               System.arraycopy(pkt, cursor + 2, pkt, cursor, headerEnd - cursor - 2);
               pkt[headerEnd - 1] = (byte)-1;
               pkt[headerEnd - 2] = (byte)-1;
               int index = pesOffset + 7;
               pkt[index] = (byte)(pkt[index] & ~2);
            }

            if (cursor > headerEnd) {
               throw new PlaylistIOException("Invalid PES optional header");
            }
         }
      }
   }

   public static int getPid(byte[] packet) {
      // The PID is 13 bits, hence the 8192-entry per-PID arrays.
      return (packet[1] & 31) << 8 | packet[2] & 255;
   }

   public static int payloadOffset(byte[] packet) throws PlaylistIOException {
      // 71 is the 0x47 sync byte.
      if (packet[0] != 71) {
         throw new PlaylistIOException("HLS lost TS packet alignment");
      } else {
         int adaptationControl = packet[3] >>> 4 & 3;
         if ((adaptationControl & 1) == 0) {
            // 188 means the packet has no payload bytes.
            return 188;
         } else {
            int offset = 4;
            if ((adaptationControl & 2) != 0) {
               int adaptationLength = packet[4] & 255;
               // 183 is the largest value that fits, because 5 + 183 = 188.
               if (adaptationLength > 183) {
                  throw new PlaylistIOException("Invalid TS adaptation length");
               }

               // Example: an adaptation length of 7 puts the payload at offset 12.
               offset = 5 + adaptationLength;
            }

            return Math.min(188, offset);
         }
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
