/*
 * Reads one stream for a LiveTvClient session through a retrying OkHttp-based upstream, with
 * several side jobs beside the plain byte copy. While reading a live transport stream it can keep
 * the first bytes in sniffBuffer and scan MPEG-TS packets for the H.264 sequence parameter set,
 * emitting format_interlaced_h264 through the TsDemuxer's sink when frames are interlaced. A later
 * source opening the same URI from position 0 can take over the client's activeStream, replay its
 * sniffed bytes and keep reading from its connection. HLS playlist bodies are buffered and handed
 * to the client's session cache at end of input, and every read updates the client's statistics.
 */
package tv.fenreren.android.livetv;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.media3.container.NalUnitUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import okhttp3.Call;
import okhttp3.Request;

public final class TvStreamSource implements DataSource {
    public final LiveTvClient owner;
    public final app.proxy.LiveRetryDataSource upstream;
    /**
     * Serialises open, reads and upstream close, so the upstream is never read while it is being
     * opened or closed.
     */
    public final Object lock;
    /**
     * Guarded by the owner's monitor together with cancelled, so cancelStream and newCall cannot
     * miss each other.
     */
    public Call activeCall;
    public volatile boolean cancelled;
    public volatile boolean transferred;
    public boolean released;
    /**
     * Set when this source took over another source's connection; reads, URI and headers then come
     * from that source.
     */
    public TvStreamSource handoffSource;
    /**
     * Bytes the other source already read while sniffing, replayed before reading its upstream;
     * replayOffset is the next byte to hand out.
     */
    public byte[] replayBytes;
    public int replayOffset;
    public long bytesTotal;
    public Uri uri;
    public String playlistUrl;
    /**
     * Non-null only while the body of an .m3u8 response is being collected, up to 2 MiB.
     */
    public ByteArrayOutputStream playlistBuffer;
    public TsDemuxer tsParser;
    /**
     * Copy of the first bytes read, kept so another source can replay them; dropped at 256 KiB.
     */
    public ByteArrayOutputStream sniffBuffer;

    public TvStreamSource(LiveTvClient owner) {
        this.owner = owner;
        this.lock = new Object();
        // Both the OkHttp factory and the retrying wrapper get a relay bound to this source, and
        // requests carry the client's user agent.
        SourceEventRelay sourceEventRelay = new SourceEventRelay(this);
        OkHttpDataSource.Factory downloadTaskFactory = new OkHttpDataSource.Factory(sourceEventRelay);
        downloadTaskFactory.setUserAgent(owner.userAgent);
        SourceEventRelay upstreamListener = new SourceEventRelay(this);
        this.upstream = new app.proxy.LiveRetryDataSource(downloadTaskFactory, upstreamListener, !owner.live);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        this.upstream.addTransferListener(transferListener);
    }

    /**
     * Counts the open, creates the call through the client's factory and records it as activeCall
     * under the owner's monitor; a call created after close or cancelStream is cancelled at once,
     * because cancelStream reads activeCall under that same monitor and would otherwise miss it.
     */
    public Call newCall(Request request) {
        owner.openCount.incrementAndGet();
        Call call = owner.upstreamFactory.newCall(request);
        synchronized (owner) {
            activeCall = call;
            if (owner.closed || cancelled) {
                call.cancel();
            }
        }
        return call;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A live source cannot resume mid-stream, so any nonzero position is refused.
        if (owner.live && dataSpec.position != 0) {
            throw new IOException("Live stream requires a fresh playback session");
        }
        // Under the owner's monitor the open is refused after the session closed or after this
        // source was transferred; otherwise state from any earlier open is cleared and the source
        // joins activeStreams so close can cancel it.
        synchronized (this.owner) {
            if (owner.closed) {
                throw new InterruptedIOException("Live TV playback stopped");
            }
            if (transferred) {
                throw new InterruptedIOException("Stream ownership transferred to decoder");
            }
            cancelled = false;
            owner.activeStreams.add(this);
            handoffSource = null;
            replayBytes = null;
            replayOffset = 0;
            sniffBuffer = null;
            tsParser = null;
            released = false;
            TvStreamSource activePreparation = owner.activeStream;
            // Takeover case: the client's pending source serves the same URI from position 0, so
            // this source adopts it instead of opening a new connection, keeps its sniffed bytes
            // for replay and reports its length; the client then no longer holds it as
            // activeStream.
            if (activePreparation != null
                    && dataSpec.position == 0
                    && dataSpec.uri.equals(activePreparation.uri)) {
                handoffSource = owner.activeStream;
                owner.activeStream = null;
                owner.ownershipTransferred = true;
                replayBytes = handoffSource.sniffBuffer.toByteArray();
                handoffSource.sniffBuffer = null;
                return handoffSource.bytesTotal;
            }
        }
        // The transport-stream scan runs only when the client has an event listener, and bytes are
        // sniffed only for a live open from position 0 with resetOnFailure set.
        if (owner.eventListener != null) {
            tsParser = new TsDemuxer(new SourceEventRelay(this));
            if (owner.resetOnFailure && owner.live && dataSpec.position == 0) {
                sniffBuffer = new ByteArrayOutputStream();
            }
        }
        uri = dataSpec.uri;
        // Checked again under the lock because cancelStream may have run since the source was
        // registered.
        synchronized (lock) {
            if (cancelled) {
                throw new InterruptedIOException("Live TV playback stopped");
            }
            // The requested URL may be replaced by one the session cache already resolved.
            Uri resolvedUri =
                    Uri.parse(owner.cache.resolveCachedUrl(dataSpec.uri.toString()));
            DataSpec resolvedSpec =
                    dataSpec.buildUpon().setUri(resolvedUri).build();
            try {
                bytesTotal = upstream.open(resolvedSpec);
            } catch (IOException e) {
                // A failure is retried only for a non-live source answered with HTTP 403: the
                // upstream is closed and the cache asked for a renewed URL, and the original error
                // is rethrown when none comes back or the source was cancelled in the meantime.
                if (owner.live
                        || app.proxy.ProxyUtils.buildErrorBundle(e).getInt("http_status", 0) != 403) {
                    throw e;
                }
                upstream.close();
                String renewedUrl =
                        owner.cache.getRenewedUrl(
                                resolvedSpec.uri.toString(), new SourceEventRelay(this));
                if (renewedUrl == null || cancelled) {
                    throw e;
                }
                // The retry starts from the original spec with only the URI replaced.
                bytesTotal =
                        upstream.open(
                                dataSpec.buildUpon().setUri(Uri.parse(renewedUrl)).build());
            }
            // The upstream's final URI may differ from the requested one; the first the session
            // sees becomes resolvedUrl, and each is registered against the URL that was requested.
            Uri finalUri = upstream.getUri();
            playlistBuffer = null;
            playlistUrl = null;
            if (finalUri != null) {
                if (owner.resolvedUrl == null) owner.resolvedUrl = finalUri.toString();
                owner.cache.registerSessionUrls(
                        resolvedSpec.uri.toString(), finalUri.toString());
                String path = Uri.parse(finalUri.toString()).getPath();
                // A path ending in .m3u8, in any letter case, turns on playlist capture for this
                // response.
                if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                    playlistUrl = finalUri.toString();
                    playlistBuffer = new ByteArrayOutputStream();
                }
            }
            return bytesTotal;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A cancelled source throws, while a transferred one reports end of input with -1.
        if (cancelled) {
            throw new InterruptedIOException("Live TV playback stopped");
        }
        if (transferred) {
            return -1;
        }
        // Replay comes first: with 100000 sniffed bytes and reads of 32768, three reads return
        // 32768 and the fourth returns 1696; after that, reads go straight to the adopted source's
        // upstream.
        if (handoffSource != null) {
            if (replayBytes != null && replayOffset < replayBytes.length) {
                int copied = Math.min(readLength, replayBytes.length - replayOffset);
                System.arraycopy(replayBytes, replayOffset, buffer, offset, copied);
                replayOffset += copied;
                return copied;
            }
            replayBytes = null;
            return handoffSource.readUpstream(buffer, offset, readLength);
        }
        // While sniffing, each upstream read is capped at 32 KiB.
        int effectiveLength = readLength;
        if (sniffBuffer != null) {
            effectiveLength = Math.min(readLength, 32 * 1024);
        }
        int received = readUpstream(buffer, offset, effectiveLength);
        if (received > 0 && tsParser != null) {
            if (sniffBuffer != null) {
                sniffBuffer.write(buffer, offset, received);
            }
            // Scan state lives in TsDemuxer fields: sectionBuffer holds unparsed bytes, patVersion
            // counts them, pmtVersion counts all bytes scanned, patSeen means packet alignment was
            // found, and pmtSeen ends the scan.
            TsDemuxer demuxer = tsParser;
            byte[] section = demuxer.sectionBuffer;
            if (!demuxer.pmtSeen) {
                // At most 2 MiB is scanned: with 2096000 bytes already counted and 4000 received,
                // only the first 1152 are copied, and the scan ends below once the count reaches
                // the limit.
                int end = offset + Math.min(received, 2 * 1024 * 1024 - demuxer.pmtVersion);
                demuxer.pmtVersion += end - offset;
                for (int i = offset; i < end && !demuxer.pmtSeen; i = i + 1) {
                    section[demuxer.patVersion++] = buffer[i];
                    // Once 564 bytes (three packets) are buffered without alignment, the buffer is
                    // searched for an offset where that byte and the bytes 188 and 376 further on
                    // are all the 0x47 sync byte.
                    if (!demuxer.patSeen && demuxer.patVersion >= 188 * 3) {
                        // Look for three sync bytes one transport packet apart.
                        int sync = -1;
                        for (int s = 0; s + 376 < demuxer.patVersion; s = s + 1) {
                            if ((section[s] & 0xFF) == 0x47
                                    && (section[s + 188] & 0xFF) == 0x47
                                    && (section[s + 376] & 0xFF) == 0x47) {
                                sync = s;
                                break;
                            }
                        }
                        // On a match the buffer is shifted so the packet starts at index 0;
                        // otherwise only the last 376 bytes are kept, so the search repeats after
                        // each further 188 bytes.
                        if (sync >= 0) {
                            System.arraycopy(
                                    section,
                                    sync,
                                    section,
                                    0,
                                    demuxer.patVersion - sync);
                            demuxer.patVersion -= sync;
                            demuxer.patSeen = true;
                        } else {
                            int keep = 188 * 2;
                            System.arraycopy(
                                    section, demuxer.patVersion - keep, section, 0, keep);
                            demuxer.patVersion = keep;
                        }
                    }
                    // Each pass consumes one whole 188-byte packet from the front of the buffer; a
                    // missing sync byte drops alignment and leaves the bytes for a new search.
                    while (demuxer.patSeen
                            && demuxer.patVersion >= 188
                            && !demuxer.pmtSeen) {
                        if ((section[0] & 0xFF) != 0x47) {
                            demuxer.patSeen = false;
                            break;
                        }
                        HashSet<Integer> validPids = demuxer.pmtPids;
                        HashMap<Integer, ResponseBuffer> esAccumulators = demuxer.pesState;
                        HashMap<Integer, ByteArrayOutputStream> psiBuffers = demuxer.sectionBuffers;
                        // The 13-bit PID comes from bytes 1 and 2 and the adaptation field control
                        // from byte 3; a packet is parsed only without the error indicator, with
                        // the top two bits of byte 3 clear, on PID 0 or a PID the demuxer lists,
                        // and with a payload (control 1 or 3).
                        boolean tsErrorIndicator = (section[1] & 0x80) != 0;
                        boolean hasPayload = (section[3] & 0xC0) == 0;
                        int pid = ((section[1] & 0x1F) << 8) | (section[2] & 0xFF);
                        int adaptationField = (section[3] >>> 4) & 0x03;
                        boolean considered =
                                !tsErrorIndicator
                                        && hasPayload
                                        && (pid == 0
                                                || demuxer.patPids.contains(pid)
                                                || validPids.contains(pid))
                                        && (adaptationField == 1 || adaptationField == 3);
                        if (considered) {
                            int payloadOffset = 4;
                            // An adaptation field adds its length byte plus its length before the
                            // payload; an offset of 188 or more leaves no payload bytes.
                            if (adaptationField == 3) {
                                payloadOffset += 1 + (section[4] & 0xFF);
                            }
                            if (payloadOffset < 188) {
                                // The 4-bit continuity counter is stored per PID: a repeat of the
                                // previous value marks a duplicate packet, which is skipped, and
                                // any value other than previous+1 modulo 16 (15 is followed by 0)
                                // discards the partial section or elementary-stream state for that
                                // PID.
                                int continuity = section[3] & 0x0F;
                                Integer previous =
                                        (Integer) demuxer.pcrState.put(pid, continuity);
                                boolean duplicate =
                                        previous != null && continuity == previous.intValue();
                                if (!duplicate) {
                                    if (previous != null && continuity != ((previous + 1) & 0x0F)) {
                                        psiBuffers.remove(pid);
                                    }
                                    boolean flushDiscontinuity =
                                            validPids.contains(pid)
                                                    && previous != null
                                                    && continuity != ((previous + 1) & 0x0F);
                                    if (flushDiscontinuity) {
                                        esAccumulators.remove(pid);
                                    }
                                    // PIDs in pmtPids carry elementary data, and each gets a
                                    // ResponseBuffer that lasts across packets.
                                    if (validPids.contains(pid)) {
                                        ResponseBuffer accumulator = esAccumulators.get(pid);
                                        if (accumulator == null) {
                                            accumulator = new ResponseBuffer(demuxer);
                                            esAccumulators.put(pid, accumulator);
                                        }
                                        boolean payloadUnitStart = (section[1] & 0x40) != 0;
                                        // A PES packet starts with 00 00 01 at a payload unit
                                        // start; its fixed 9-byte header plus the header-data
                                        // length in byte 8 is skipped to reach the video bytes.
                                        if (payloadUnitStart && payloadOffset + 9 < 188
                                                && section[payloadOffset] == 0
                                                && section[payloadOffset + 1] == 0
                                                && section[payloadOffset + 2] == 1) {
                                            payloadOffset +=
                                                    9 + (section[payloadOffset + 8] & 0xFF);
                                        }
                                        if (payloadOffset < 188) {
                                            TsDemuxer source = accumulator.source;
                                            // The loop finds start codes: count tracks consecutive
                                            // zero bytes, and a 1 after at least two zeros ends
                                            // the previous NAL unit.
                                            for (int j = payloadOffset;
                                                    j < 188 && !source.pmtSeen;
                                                    j = j + 1) {
                                                byte current = section[j];
                                                int value = current & 0xFF;
                                                if (value == 1
                                                        && accumulator.count >= 2) {
                                                    // If that unit was buffered as an SPS it is parsed;
                                                    // a false frame_mbs_only_flag marks the stream
                                                    // interlaced, emits the event and stops the scan,
                                                    // while data that fails to parse is ignored.
                                                    if (accumulator.buffer != null) {
                                                        byte[] spsBytes = accumulator.buffer.toByteArray();
                                                        try {
                                                            if (!NalUnitUtil.parseSpsNalUnit(
                                                                    spsBytes,
                                                                    0,
                                                                    spsBytes.length).frameMbsOnlyFlag) {
                                                                source.pmtSeen = true;
                                                                source.sink.emit("format_interlaced_h264");
                                                            }
                                                        } catch (RuntimeException ignored) {
                                                        }
                                                    }
                                                    // closed marks that the next byte is a NAL header.
                                                    accumulator.buffer = null;
                                                    accumulator.closed = true;
                                                    accumulator.count = 0;
                                                } else {
                                                    // The header byte after a start code opens a buffer
                                                    // only for NAL type 7, an SPS; once 1024 bytes are
                                                    // collected the buffer is dropped.
                                                    if (accumulator.closed) {
                                                        accumulator.closed = false;
                                                        if ((current & 0x1F) == 7) {
                                                            accumulator.buffer =
                                                                    new ByteArrayOutputStream();
                                                        }
                                                    }
                                                    if (accumulator.buffer != null) {
                                                        if (accumulator.buffer.size() >= 1024) {
                                                            accumulator.buffer = null;
                                                        } else {
                                                            accumulator.buffer.write(value);
                                                        }
                                                    }
                                                    accumulator.count = value == 0 ? accumulator.count + 1 : 0;
                                                }
                                            }
                                        }
                                    } else if ((section[1] & 0x40) != 0) {
                                        // A PSI packet starting a section: the pointer byte says
                                        // how many bytes finish the previous section, and these
                                        // reach feedPacket only if a partial section exists for
                                        // this PID; then, unless the scan has ended, a fresh
                                        // buffer starts with the rest of the packet.
                                        int pointer = section[payloadOffset++] & 0xFF;
                                        if (payloadOffset + pointer < 188) {
                                            if (pointer > 0 && psiBuffers.containsKey(pid)) {
                                                demuxer.feedPacket(
                                                        pid, payloadOffset, pointer, section);
                                            }
                                            payloadOffset += pointer;
                                            if (!demuxer.pmtSeen) {
                                                psiBuffers.put(pid, new ByteArrayOutputStream());
                                                demuxer.feedPacket(
                                                        pid,
                                                        payloadOffset,
                                                        188 - payloadOffset,
                                                        section);
                                            }
                                        }
                                    } else {
                                        // A PSI packet without a unit start continues the current
                                        // section with its whole payload.
                                        demuxer.feedPacket(
                                                pid,
                                                payloadOffset,
                                                188 - payloadOffset,
                                                section);
                                    }
                                }
                            }
                        }
                        // The handled or skipped packet is removed by shifting the remaining
                        // buffered bytes to the front.
                        System.arraycopy(
                                section,
                                188,
                                section,
                                0,
                                demuxer.patVersion - 188);
                        demuxer.patVersion -= 188;
                    }
                }
                if (demuxer.pmtVersion >= 2 * 1024 * 1024) {
                    demuxer.pmtSeen = true;
                }
            }
            // The sniffed prefix is dropped once it reaches 256 KiB, unless this source has been
            // transferred.
            if (!transferred && sniffBuffer != null && sniffBuffer.size() >= 256 * 1024) {
                sniffBuffer = null;
            }
        }
        return received;
    }

    /**
     * Reads from this source's own upstream; a source that adopted another calls this on the
     * adopted one, so that source's playlist capture and statistics continue.
     */
    public int readUpstream(byte[] buffer, int offset, int readLength) throws IOException {
        if (cancelled) {
            throw new InterruptedIOException("Live TV playback stopped");
        }
        int received;
        // The check repeats inside the lock that releaseResources also takes to close the
        // upstream.
        synchronized (lock) {
            if (cancelled) {
                throw new InterruptedIOException("Live TV playback stopped");
            }
            received = upstream.read(buffer, offset, readLength);
        }
        // Playlist capture: a body over 2 MiB is abandoned, and at end of input (-1) the text is
        // decoded as UTF-8 and passed to the session cache for playlistUrl.
        if (playlistBuffer != null) {
            if (received > 0) {
                if (playlistBuffer.size() + received <= 2 * 1024 * 1024) {
                    playlistBuffer.write(buffer, offset, received);
                } else {
                    playlistBuffer = null;
                }
            } else if (received == -1) {
                owner.cache.updatePlaylist(
                        playlistUrl,
                        new String(playlistBuffer.toByteArray(), StandardCharsets.UTF_8));
                playlistBuffer = null;
            }
        }
        // Statistics change only for positive counts, and firstReadTime keeps its first value
        // because 0 marks it unset.
        if (received > 0) {
            if (!owner.state.equals("receiving_body")) {
                owner.state = "receiving_body";
                owner.stateTime = SystemClock.elapsedRealtime();
            }
            owner.bytesRead.addAndGet(received);
            owner.lastReadTime = SystemClock.elapsedRealtime();
            if (owner.firstReadTime == 0) {
                owner.firstReadTime = owner.lastReadTime;
            }
        }
        return received;
    }

    @Override
    public Uri getUri() {
        // A source that adopted another never opened its own upstream, so URI and headers come
        // from the adopted source.
        TvStreamSource activeSource = handoffSource != null ? handoffSource : this;
        return activeSource.upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        TvStreamSource activeSource = handoffSource != null ? handoffSource : this;
        return activeSource.upstream.getResponseHeaders();
    }

    @Override
    public void close() {
        // A transferred source is left open while the client is still open; otherwise close
        // cancels the call and then releases the upstream.
        synchronized (owner) {
            if (transferred && !owner.closed) return;
        }
        cancelStream();
        releaseResources();
    }

    /**
     * cancelled is set under the owner's monitor, so a call that newCall creates later is
     * cancelled there; the current call is cancelled outside the monitor, and an adopted source is
     * cancelled too.
     */
    public void cancelStream() {
        Call currentCall;
        synchronized (owner) {
            cancelled = true;
            currentCall = activeCall;
        }
        if (currentCall != null) currentCall.cancel();
        TvStreamSource source = handoffSource;
        if (source != null) source.cancelStream();
    }

    /**
     * The adopted source is released first; the released flag makes repeat calls return early,
     * upstream close errors are ignored, and the finally block unregisters this source from the
     * client and clears activeStream if it points here.
     */
    public void releaseResources() {
        TvStreamSource source = handoffSource;
        if (source != null) source.releaseResources();
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            try {
                upstream.close();
            } catch (IOException | RuntimeException ignored) {
            } finally {
                synchronized (owner) {
                    activeCall = null;
                    owner.activeStreams.remove(this);
                    if (owner.activeStream == this) {
                        owner.activeStream = null;
                    }
                }
            }
        }
    }

}
