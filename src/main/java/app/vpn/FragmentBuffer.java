/*
 * Collects one fragmented relay message: fragments has one initially null slot per expected index,
 * and receivedCount starts at zero to count the pieces stored.
 */
package app.vpn;

public final class FragmentBuffer {
    public final byte[][] fragments;
    public final int fragmentCount;
    public final int totalLength;
    public final long messageId;
    public int receivedCount;

    public FragmentBuffer(long messageId, int fragmentCount, int totalLength) {
        this.fragmentCount = fragmentCount;
        this.totalLength = totalLength;
        this.messageId = messageId;
        this.fragments = new byte[fragmentCount][];
        this.receivedCount = 0;
    }
}
