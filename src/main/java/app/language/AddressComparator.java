package app.language;

import app.proxy.ProxyAddress;

import java.util.Comparator;

/**
 * Kind 1: puts the preferred "host:port" first and keeps every other address in place (with a
 * stable sort). Example: preferred "b:2" sorts [a:1, b:2, c:3] to [b:2, a:1, c:3].
 */
public final class AddressComparator implements Comparator<Object> {
    public final int kind;
    public final String preferredKey;

    public AddressComparator(int kind, String preferredKey) {
        this.kind = kind;
        this.preferredKey = preferredKey;
    }

    @Override
    public final int compare(Object a, Object b) {
        // kind is not read. address() is compared exactly with the preferred "host:port" text.
        boolean firstPreferred = ((ProxyAddress) a).address().equals(this.preferredKey);
        boolean secondPreferred = ((ProxyAddress) b).address().equals(this.preferredKey);
        // Preferred sorts before non-preferred. Two of the same kind compare equal, so a stable
        // sort keeps their order.
        return Boolean.compare(secondPreferred, firstPreferred);
    }
}
