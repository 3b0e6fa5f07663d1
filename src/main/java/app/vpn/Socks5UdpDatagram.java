/*
 * Holds one parsed SOCKS5 UDP datagram: the target address, the port, and the payload bytes that
 * followed the header.
 */
package app.vpn;

import java.net.InetAddress;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Socks5UdpDatagram {
    public final InetAddress address;
    public final int port;
    public final byte[] payload;

    public Socks5UdpDatagram(InetAddress address, int port, byte[] payload) {
        this.address = address;
        this.port = port;
        this.payload = payload;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Socks5UdpDatagram)) {
            return false;
        }
        Socks5UdpDatagram datagram = (Socks5UdpDatagram) obj;
        // The payload is compared with Intrinsics.areEqual on the arrays, while hashCode hashes their
        // contents.
        return Intrinsics.areEqual(this.address, datagram.address) && this.port == datagram.port && Intrinsics.areEqual(this.payload, datagram.payload);
    }

    public final int hashCode() {
        // The hash combines the address hash and the port with factor 31 and adds the content hash
        // of the payload; a null address makes hashCode throw.
        return Arrays.hashCode(this.payload) + ((((this.address.hashCode() * 31) + this.port) * 31));
    }

    public final String toString() {
        // toString lists every payload byte, which can be long for large datagrams.
        return "Socks5UdpDatagram(address=" + this.address + ", port=" + this.port + ", payload=" + Arrays.toString(this.payload) + ')';
    }
}
