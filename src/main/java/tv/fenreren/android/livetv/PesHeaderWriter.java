/*
 * Holds a 19-byte header buffer, a bit count, a flushed flag and a header length that starts at 9,
 * for one sink.
 */
package tv.fenreren.android.livetv;

public final class PesHeaderWriter {
   public final byte[] headerBytes = new byte[19];
   public final TsPacketHeader sink;
   public int bitCount;
   public boolean flushed;
   public int headerLength = 9;

   public PesHeaderWriter(TsPacketHeader sink) {
      super();
      this.sink = sink;
   }
}
