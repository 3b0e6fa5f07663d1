// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.config;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tunnel configuration in wg-quick form: one [Interface] section and any number of [Peer]
 * sections of "Key = value" lines; "#" starts a comment. Example:
 * "[Interface]\nPrivateKey = ...\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = ...\nEndpoint = vpn.example:51820\nAllowedIPs = 0.0.0.0/0".
 */
public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        return parse(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
    }

    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        String section = null;
        List<String[]> fields = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                if (section != null) {
                    if ("interface".equals(section)) {
                        if (iface != null) throw new BadConfigException("Two [Interface] sections");
                        iface = toInterface(fields);
                    } else {
                        peers.add(toPeer(fields));
                    }
                }
                section = line.toLowerCase(java.util.Locale.ROOT);
                if (!section.equals("[interface]") && !section.equals("[peer]")) {
                    throw new BadConfigException("Unknown section " + line);
                }
                section = section.substring(1, section.length() - 1);
                fields = new ArrayList<>();
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) {
                throw new BadConfigException("Unexpected line: " + line);
            }
            fields.add(new String[] {line.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT),
                    line.substring(eq + 1).trim()});
        }
        if ("interface".equals(section)) {
            if (iface != null) throw new BadConfigException("Two [Interface] sections");
            iface = toInterface(fields);
        } else if ("peer".equals(section)) {
            peers.add(toPeer(fields));
        }
        if (iface == null) {
            throw new BadConfigException("Missing [Interface] section");
        }
        return new Config(iface, peers);
    }

    private static Interface toInterface(List<String[]> fields) throws BadConfigException {
        Key privateKey = null;
        List<String> addresses = new ArrayList<>();
        List<String> dns = new ArrayList<>();
        int mtu = 0;
        for (String[] field : fields) {
            switch (field[0]) {
                case "privatekey": privateKey = key(field[1]); break;
                // Addresses, DNS servers and AllowedIPs are kept as unchecked text here. The
                // library parses each one and throws BadConfigException on a bad value.
                case "address": addresses.addAll(list(field[1])); break;
                case "dns": dns.addAll(list(field[1])); break;
                case "mtu": mtu = number(field); break;
                // This stub skips keys it does not know. The library's parser throws
                // BadConfigException for an unknown attribute.
                default: break;
            }
        }
        if (privateKey == null) throw new BadConfigException("[Interface] has no PrivateKey");
        return new Interface(privateKey, addresses, dns, mtu);
    }

    private static Peer toPeer(List<String[]> fields) throws BadConfigException {
        Key publicKey = null;
        String endpoint = null;
        List<String> allowed = new ArrayList<>();
        int keepalive = 0;
        for (String[] field : fields) {
            switch (field[0]) {
                case "publickey": publicKey = key(field[1]); break;
                case "endpoint": endpoint = field[1]; break;
                case "allowedips": allowed.addAll(list(field[1])); break;
                case "persistentkeepalive": keepalive = number(field); break;
                default: break;
            }
        }
        if (publicKey == null) throw new BadConfigException("[Peer] has no PublicKey");
        return new Peer(publicKey, endpoint, allowed, keepalive);
    }

    private static Key key(String value) throws BadConfigException {
        try {
            return Key.fromBase64(value);
        } catch (KeyFormatException e) {
            throw new BadConfigException(e.getMessage());
        }
    }

    private static int number(String[] field) throws BadConfigException {
        try {
            return Integer.parseInt(field[1]);
        } catch (NumberFormatException e) {
            throw new BadConfigException("Not a number: " + field[0] + " = " + field[1]);
        }
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }
}
