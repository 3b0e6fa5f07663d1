/*
 * Collects the four process fields and builds a ProcessDetails only when all of them are set.
 * Callers assign each numeric or flag field and set its matching initBits bit themselves.
 */
package session;

public final class ProcessDetailsBuilder {
    public boolean defaultProcess;
    public int importance;
    // Bit 1: pid set, bit 2: importance set, bit 4: defaultProcess set
    public byte initBits;
    public String processName;
    public int pid;

    public final ProcessDetails build() {
        // 7 means all three bits are set; processName is checked for null instead of having a bit.
        if (this.initBits == 7 && this.processName != null) {
            return new ProcessDetails(this.pid, this.importance, this.processName, this.defaultProcess);
        }
        StringBuilder sb = new StringBuilder();
        if (this.processName == null) {
            sb.append(" processName");
        }
        if ((this.initBits & 1) == 0) {
            sb.append(" pid");
        }
        if ((this.initBits & 2) == 0) {
            sb.append(" importance");
        }
        if ((this.initBits & 4) == 0) {
            sb.append(" defaultProcess");
        }
        // Lists every missing name. For example, initBits 5 with a name set gives "Missing
        // required properties: importance".
        throw new IllegalStateException("Missing required properties:" + sb);
    }

}
