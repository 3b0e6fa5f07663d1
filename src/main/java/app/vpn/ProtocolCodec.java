/*
 * Encodes and decodes two UDP wire formats: the SOCKS5 UDP request header and a relay fragment
 * format with a 15-byte header. splitRelayMessage produces fragments that parseRelayFragment
 * accepts, buildSocks5UdpDatagram writes headers that parseSocks5UdpDatagram reads back, and
 * readSocksAddress reads the address field for the latter. Both parsers turn malformed or
 * truncated input, and a failed name lookup, into null instead of throwing.
 */
package app.vpn;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;


public abstract class ProtocolCodec {
    public static final byte[] MAGIC = new byte[]{'S', 'S', 'U', 'F'};

    // Returns null when the packet is not a valid SOCKS5 UDP datagram.
    public static Socks5UdpDatagram parseSocks5UdpDatagram(byte[] packet, int offset, int length) {
        Object result;
        try {
            // The slice must lie inside packet; this failure, like every later one, is caught
            // below and turned into null.
            if (!(offset >= 0 && length >= 0 && offset + length <= packet.length)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(packet, offset, length);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The two reserved bytes must be zero, and so must the fragment number that follows,
            // so fragmented SOCKS datagrams are rejected.
            if (dataInputStream.readUnsignedShort() != 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (dataInputStream.readUnsignedByte() != 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A domain-name address is resolved through InetAddress.getByName, which can block on
            // a DNS lookup.
            InetAddress readSocksAddress = readSocksAddress(dataInputStream.readUnsignedByte(), dataInputStream);
            int unsignedShort = dataInputStream.readUnsignedShort();
            if (unsignedShort == 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, dataInputStream.available()));
            byte[] buffer = new byte[8192];
            int read = dataInputStream.read(buffer);
            while (-1 < read) {
                byteArrayOutputStream.write(buffer, 0, read);
                read = dataInputStream.read(buffer);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
            result = new Socks5UdpDatagram(readSocksAddress, unsignedShort, byteArray);
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }
        return (Socks5UdpDatagram) (result instanceof Result.Failure ? null : result);
    }

    // Returns null when the packet is not a valid relay fragment.
    public static RelayFragment parseRelayFragment(byte[] packet, int offset, int length) {
        Object result;
        try {
            // The bound is written as offset <= packet.length - length so that the sum cannot
            // overflow int; 15 bytes is the fixed header size.
            if (!(offset >= 0 && length >= 15 && offset <= packet.length - length)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(packet, offset, length));
            // The header holds a magic int, version byte 1, an unsigned message id, the fragment
            // index, the fragment count and the total message length, 4+1+4+2+2+2 = 15 bytes.
            if (dataInputStream.readInt() != 1397970246) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (dataInputStream.readUnsignedByte() != 1) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Masking reads the id as unsigned, 1 to 4294967295, matching the range
            // splitRelayMessage accepts.
            long readInt = ((long) dataInputStream.readInt()) & 4294967295L;
            if (readInt == 0L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            int unsignedShort = dataInputStream.readUnsignedShort();
            int unsignedShort2 = dataInputStream.readUnsignedShort();
            int unsignedShort3 = dataInputStream.readUnsignedShort();
            // Messages of 1200 bytes or less are sent whole by splitRelayMessage, so a fragmented
            // total is at least 1201; 56 fragments of 1185 bytes cover the 65535 maximum, and 2 is
            // the least count for 1201.
            if (!(1201 <= unsignedShort3 && unsignedShort3 < 65536)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (!(2 <= unsignedShort2 && unsignedShort2 < 57)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The count must be the ceiling of totalLength / 1185; for 3000 that is (3000 + 1184)
            // / 1185 = 3.
            if (unsignedShort2 != ((1185 + unsignedShort3) + -1) / 1185) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (unsignedShort >= unsignedShort2) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Each fragment carries 1185 bytes except possibly the last: for totalLength 3000 and
            // index 2 this gives min(1185, 3000 - 2370) = 630, so the packet must be exactly 645
            // bytes.
            int min = Math.min(1185, unsignedShort3 - (1185 * unsignedShort));
            if (min <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (length != min + 15) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] fragmentData = new byte[min];
            dataInputStream.readFully(fragmentData);
            result = new RelayFragment(readInt, unsignedShort, unsignedShort2, unsignedShort3, fragmentData);
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }
        return (RelayFragment) (result instanceof Result.Failure ? null : result);
    }

    /**
     * Messages up to 1200 bytes come back as a one-element list holding the same array with no
     * header; larger ones become fragments of at most 1185 data bytes behind a 15-byte header, so
     * no output exceeds 1200 bytes.
     */
    public static List splitRelayMessage(long messageId, byte[] message) throws IOException {
        DataOutputStream dataOutputStream;
        if (message.length > 65535) {
            throw new IllegalArgumentException("Relay message is too large");
        }
        if (message.length <= 1200) {
            return CollectionsKt.listOf(message);
        }
        // The id range is checked only once splitting is needed, so short messages accept any id.
        if (1L <= messageId && messageId < 4294967296L) {
            // A 2500-byte message gives (2500 + 1184) / 1185 = 3 fragments of 1185, 1185 and 130
            // bytes.
            int length = (1185 + message.length + -1) / 1185;
            ArrayList arrayList = new ArrayList(length);
            for (int i = 0; i < length; i++) {
                int start = i * 1185;
                int min = Math.min(1185, message.length - start);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(min + 15);
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.writeInt(1397970246);
                    dataOutputStream.writeByte(1);
                    // The cast keeps the low 32 bits, which parseRelayFragment turns back into the
                    // same id by masking.
                    dataOutputStream.writeInt((int) messageId);
                    dataOutputStream.writeShort(i);
                    dataOutputStream.writeShort(length);
                    dataOutputStream.writeShort(message.length);
                    dataOutputStream.write(message, start, min);
                } catch (Throwable error) {
                    // On a write failure the stream is closed, with any close error attached by
                    // closeFinally, and the original error is rethrown.
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(dataOutputStream, error);
                    }
                }
                dataOutputStream.close();
                arrayList.add(byteArrayOutputStream.toByteArray());
            }
            return arrayList;
        }
        throw new IllegalArgumentException("Relay message ID must be an unsigned nonzero integer");
    }

    /**
     * Writes RSV 0 and FRAG 0, then ATYP 1 with 4 address bytes for IPv4 or ATYP 4 with 16 for
     * IPv6, then the port and the payload slice; a domain-name type is never written, so the
     * header is 10 or 22 bytes.
     */
    public static byte[] buildSocks5UdpDatagram(InetAddress address, int port, byte[] payload, int offset, int length) throws IOException {
        if (!(1 <= port && port < 65536)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(offset >= 0 && length >= 0 && offset + length <= payload.length)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(0);
            dataOutputStream.writeByte(0);
            if (address instanceof Inet4Address) {
                dataOutputStream.writeByte(1);
            } else if (address instanceof Inet6Address) {
                dataOutputStream.writeByte(4);
            } else {
                throw new IllegalArgumentException("Unsupported IP address");
            }
            dataOutputStream.write(address.getAddress());
            dataOutputStream.writeShort(port);
            dataOutputStream.write(payload, offset, length);
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(dataOutputStream, error);
            }
        }
        dataOutputStream.close();
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    /**
     * Reads the address for SOCKS type 1 (4 bytes), type 3 (a nonzero length byte, then that many
     * UTF-8 bytes passed to a name lookup) or type 4 (16 bytes); other types throw, and short
     * input makes readFully throw EOFException.
     */
    public static InetAddress readSocksAddress(int atyp, DataInputStream input) throws IOException {
        InetAddress byName;
        if (atyp != 1) {
            if (atyp != 3) {
                if (atyp == 4) {
                    byte[] ipv6Bytes = new byte[16];
                    input.readFully(ipv6Bytes);
                    InetAddress byAddress = InetAddress.getByAddress(ipv6Bytes);
                    Intrinsics.checkNotNullExpressionValue(byAddress, "getByAddress(...)");
                    return byAddress;
                }
                throw new IllegalArgumentException("Unsupported SOCKS address type");
            }
            int readUnsignedByte = input.readUnsignedByte();
            if (readUnsignedByte <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] hostBytes = new byte[readUnsignedByte];
            input.readFully(hostBytes);
            Charset charset = Charsets.UTF_8;
            byName = InetAddress.getByName(new String(hostBytes, charset));
            Intrinsics.checkNotNull(byName);
            return byName;
        }
        byte[] ipv4Bytes = new byte[4];
        input.readFully(ipv4Bytes);
        InetAddress byAddress2 = InetAddress.getByAddress(ipv4Bytes);
        Intrinsics.checkNotNullExpressionValue(byAddress2, "getByAddress(...)");
        return byAddress2;
    }

}
