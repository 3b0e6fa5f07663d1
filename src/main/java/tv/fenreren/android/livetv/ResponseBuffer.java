/*
 * Mutable holder that ties a TsDemuxer to a byte buffer, a count and a closed flag.
 */
package tv.fenreren.android.livetv;

import java.io.ByteArrayOutputStream;

public final class ResponseBuffer {
  public final TsDemuxer source;
  public ByteArrayOutputStream buffer;
  public int count;
  public boolean closed;

  public ResponseBuffer(TsDemuxer target) {
    this.source = target;
  }
}
