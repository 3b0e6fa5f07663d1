// Stand-in for the proxy attestation server (S10, auth.relay-host.example). POST /v1/challenge
// issues a random 32-byte challenge (valid 5 minutes, usable once) with the proof prefix;
// POST /v1/enrol takes {challenge, chain:[base64 DER, leaf first]} and POST /v1/credential takes
// {key_hash, challenge, signature}. The gate stays in force: an enrolment needs a leaf carrying the
// Android key attestation extension (OID 1.3.6.1.4.1.11129.2.1.17) that attests this challenge
// from hardware (security level 1 or 2) under a trusted attestation root, and this host trusts no
// attestation root and has no hardware-backed key, so every enrolment is refused
// ("attestation_rejected", "attestation_challenge_mismatch" or "security_level_too_low"), no key
// is ever enrolled and /v1/credential answers "device_not_enrolled". Errors are non-2xx
// {error} with Retry-After seconds; challenge errors are unknown_challenge, challenge_expired and
// challenge_already_used.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AttestationService implements HttpHandler {
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /** Challenge (base64) to its expiry in ms; a used challenge maps to -1. */
    final Map<String, Long> challenges = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // The app's JSON writer escapes "/" as "\/"; base64 values are read back unescaped.
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\\/", "/");
        if (!"POST".equals(x.getRequestMethod())) {
            error(x, 405, "method_not_allowed", 0);
        } else if (path.equals("/v1/challenge")) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String challenge = Base64.getEncoder().encodeToString(bytes);
            challenges.put(challenge, System.currentTimeMillis() + 300_000L);
            StubServers.send(x, 200, "application/json", ("{\"challenge\":\"" + challenge
                    + "\",\"proof_prefixes\":{\"fenreren\":\"fenreren-proxy-proof-v1:\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/enrol") || path.equals("/v1/credential")) {
            String challenge = field(body, "challenge");
            Long until = challenge == null ? null : challenges.get(challenge);
            if (until == null) {
                error(x, 400, "unknown_challenge", 0);
            } else if (until < 0) {
                error(x, 409, "challenge_already_used", 0);
            } else if (until < System.currentTimeMillis()) {
                error(x, 400, "challenge_expired", 0);
            } else {
                challenges.put(challenge, -1L);
                if (path.equals("/v1/credential")) {
                    // No key is ever enrolled here (see enrol), so every key hash is unknown.
                    error(x, 403, "device_not_enrolled", 0);
                } else {
                    error(x, 403, refuseEnrolment(body, challenge), 86400);
                }
            }
        } else {
            error(x, 404, "not_found", 0);
        }
    }

    /** Why the enrolment's chain is refused: the leaf's attestation is missing, for another challenge, software-only, or under no trusted root. */
    static String refuseEnrolment(String body, String challenge) {
        Matcher first = Pattern.compile("\"chain\"\\s*:\\s*\\[\\s*\"([A-Za-z0-9+/=]+)\"").matcher(body);
        if (!first.find()) {
            return "attestation_rejected";
        }
        X509Certificate leaf;
        try {
            leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(first.group(1))));
        } catch (Exception e) {
            return "attestation_rejected";
        }
        byte[] extension = leaf.getExtensionValue(ATTESTATION_OID);
        if (extension == null) {
            return "attestation_rejected";
        }
        String hex = hex(extension);
        // Here the challenge may appear anywhere in the extension's bytes. The key attestation
        // format puts it in the KeyDescription's attestationChallenge field, which this check does
        // not locate.
        if (!hex.contains(hex(Base64.getDecoder().decode(challenge)))) {
            return "attestation_challenge_mismatch";
        }
        // KeyDescription ::= SEQUENCE { attestationVersion INTEGER, attestationSecurityLevel
        // ENUMERATED (0 software, 1 TEE, 2 StrongBox), ... } inside the extension's OCTET STRING.
        int[] at = {0};
        derHeader(extension, at);
        derHeader(extension, at);
        at[0] += derHeader(extension, at);
        derHeader(extension, at);
        int level = extension[at[0]];
        if (level != 1 && level != 2) {
            return "security_level_too_low";
        }
        return "attestation_root_rejected";
    }

    /** Skips one DER tag and length at at[0]; returns the length. */
    static int derHeader(byte[] der, int[] at) {
        at[0]++;
        int length = der[at[0]++] & 0xff;
        if (length >= 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[at[0]++] & 0xff);
            }
        }
        return length;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    static void error(HttpExchange x, int status, String error, int retryAfter) throws IOException {
        x.getResponseHeaders().set("Retry-After", Integer.toString(retryAfter));
        StubServers.send(x, status, "application/json", ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
