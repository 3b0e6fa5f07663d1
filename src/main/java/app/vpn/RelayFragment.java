/*
 * One decoded relay fragment: the unsigned message id, the index of this piece, the fragment
 * count, the full message length and the payload bytes of this piece, as built by
 * ProtocolCodec.parseRelayFragment.
 */
package app.vpn;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class RelayFragment {
    public final long messageId;
    public final int fragmentIndex;
    public final int fragmentCount;
    public final int totalLength;
    public final byte[] payload;

    public RelayFragment(long messageId, int fragmentIndex, int fragmentCount, int totalLength, byte[] payload) {
        this.messageId = messageId;
        this.fragmentIndex = fragmentIndex;
        this.fragmentCount = fragmentCount;
        this.totalLength = totalLength;
        this.payload = payload;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RelayFragment)) {
            return false;
        }
        RelayFragment relayFragment = (RelayFragment) obj;
        return this.messageId == relayFragment.messageId && this.fragmentIndex == relayFragment.fragmentIndex && this.fragmentCount == relayFragment.fragmentCount && this.totalLength == relayFragment.totalLength && Intrinsics.areEqual(this.payload, relayFragment.payload);
    }

    public final int hashCode() {
        long id = this.messageId;
        // messageId is folded by XORing its two 32-bit halves, then index, count and totalLength
        // are mixed in with factor 31, and the content hash of the payload is added.
        return Arrays.hashCode(this.payload) + ((((((((((int) (id ^ (id >>> 32))) * 31) + this.fragmentIndex) * 31) + this.fragmentCount) * 31) + this.totalLength) * 31));
    }

    public final String toString() {
        // toString prints every payload byte, so a full fragment produces 1185 values.
        return "RelayFragment(messageId=" + this.messageId + ", fragmentIndex=" + this.fragmentIndex + ", fragmentCount=" + this.fragmentCount + ", totalLength=" + this.totalLength + ", payload=" + Arrays.toString(this.payload) + ')';
    }
}
