/*
 * Holds one discovery result: a version number, a preferred server id, a selection strategy name
 * and a list of servers. The constructor assigns the fields as given. equals compares all four
 * null-tolerantly, while hashCode dereferences the two strings and the list.
 */
package app.vpnclient;

import java.util.List;
import java.util.Objects;

/**
 * Immutable discovery result; the field type is the raw List, and the constructor takes the
 * server list as built by the parser.
 */
public final class ServerDiscovery {
    public final int version;
    public final String preferredServerId;
    public final String selectionStrategy;
    /**
     * Because servers is a raw List, the element type is unchecked at compile time. Equality
     * delegates to List.equals, which compares elements pairwise in order.
     */
    public final List servers;

    public ServerDiscovery(
            int version,
            String preferredServerId,
            String selectionStrategy,
            List servers
    ) {
        this.version = version;
        this.preferredServerId = preferredServerId;
        this.selectionStrategy = selectionStrategy;
        this.servers = servers;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerDiscovery that)) return false;
        return version == that.version &&
               Objects.equals(preferredServerId, that.preferredServerId) &&
               Objects.equals(selectionStrategy, that.selectionStrategy) &&
               Objects.equals(servers, that.servers);
    }

    @Override public int hashCode() {
        int result = version;
        // preferredServerId, selectionStrategy and servers must be non-null to hash. The list hash
        // depends on element order and on each element's own hashCode.
        result = 31 * result + preferredServerId.hashCode();
        result = 31 * result + selectionStrategy.hashCode();
        result = 31 * result + servers.hashCode();
        return result;
    }

    @Override public String toString() {
        return "ServerDiscovery(" +
               "version=" + version + ", " +
               "preferredServerId=" + preferredServerId + ", " +
               "selectionStrategy=" + selectionStrategy + ", " +
               "servers=" + servers + ")";
    }
}
