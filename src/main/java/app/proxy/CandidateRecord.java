/*
 * Immutable value pairing a network key and content type with an elapsed-realtime timestamp, read
 * by ProxyEvidenceStore.hasFreshEvidence.
 */
package app.proxy;

public final class CandidateRecord {
    public final String network;
    public final String type;
    public final long timestamp;
    public CandidateRecord(long timestamp, String network, String type) {
        this.network = network; this.type = type; this.timestamp = timestamp;
    }
}
