package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** J81: the SOCKS5 UDP header and the relay-fragment codec of the local SOCKS server. */
public class ProtocolCodecTest {
    @Test
    public void splitsLargeRelayMessagesAndParsesTheFragmentsBack() throws Exception {
        byte[] message = new byte[3000];
        for (int i = 0; i < message.length; i++) {
            // Byte i wraps every 256, so a misplaced fragment changes the joined bytes.
            message[i] = (byte) i;
        }
        List pieces = ProtocolCodec.splitRelayMessage(7L, message);
        // 3000 bytes in pieces of at most 1200 make three fragments.
        assertEquals(3, pieces.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            byte[] piece = (byte[]) pieces.get(i);
            RelayFragment fragment = ProtocolCodec.parseRelayFragment(piece, 0, piece.length);
            assertEquals(7L, fragment.messageId);
            assertEquals(i, fragment.fragmentIndex);
            assertEquals(3, fragment.fragmentCount);
            assertEquals(3000, fragment.totalLength);
            joined.write(fragment.payload);
        }
        assertArrayEquals(message, joined.toByteArray());
        // 1200 bytes or less travel whole.
        assertEquals(1, ProtocolCodec.splitRelayMessage(7L, new byte[1200]).size());
    }

    @Test
    public void refusesBrokenFragmentsAndBadIds() throws Exception {
        byte[] piece = (byte[]) ProtocolCodec.splitRelayMessage(9L, new byte[3000]).get(0);
        // A fragment one byte short yields null, not an exception.
        assertNull(ProtocolCodec.parseRelayFragment(piece, 0, piece.length - 1));
        byte[] wrongCount = piece.clone();
        // A changed byte at offset 12 makes the fragment inconsistent, and it is rejected with
        // null.
        wrongCount[12] = 4;
        assertNull(ProtocolCodec.parseRelayFragment(wrongCount, 0, wrongCount.length));
        byte[] wrongMagic = piece.clone();
        // A wrong first magic byte is rejected.
        wrongMagic[0] = 'X';
        assertNull(ProtocolCodec.parseRelayFragment(wrongMagic, 0, wrongMagic.length));
        // Message id 0 is refused, and so is a 65536-byte message, so 65535 is the largest
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> ProtocolCodec.splitRelayMessage(0L, new byte[3000]));
        assertThrows(IllegalArgumentException.class, () -> ProtocolCodec.splitRelayMessage(1L, new byte[65536]));
    }

    @Test
    public void socksUdpHeaderRoundTripsAndRefusesFragmentedDatagrams() throws Exception {
        byte[] payload = {1, 2, 3, 4, 5};
        // Offset 1 and length 3 take the payload bytes 2, 3 and 4.
        byte[] packet = ProtocolCodec.buildSocks5UdpDatagram(InetAddress.getByName("10.8.0.1"), 53, payload, 1, 3);
        Socks5UdpDatagram datagram = ProtocolCodec.parseSocks5UdpDatagram(packet, 0, packet.length);
        assertEquals(InetAddress.getByName("10.8.0.1"), datagram.address);
        assertEquals(53, datagram.port);
        assertArrayEquals(Arrays.copyOfRange(payload, 1, 4), datagram.payload);
        byte[] fragmented = packet.clone();
        // Byte 2 is the SOCKS5 FRAG field; any nonzero value yields null.
        fragmented[2] = 1;
        assertNull(ProtocolCodec.parseSocks5UdpDatagram(fragmented, 0, fragmented.length));
        byte[] portZero = packet.clone();
        // Bytes 8 and 9 hold the IPv4 port; port 0 yields null.
        portZero[8] = 0;
        portZero[9] = 0;
        assertNull(ProtocolCodec.parseSocks5UdpDatagram(portZero, 0, portZero.length));
    }
}
