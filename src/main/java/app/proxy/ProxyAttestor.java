/*
 * Obtains and keeps a device-attested proxy credential. attest requests a challenge from the auth
 * service through postJson and creates or reuses a hardware-backed key. It then asks for a
 * credential or enrols the key, checks the returned proxy, persists it to prefs and publishes it
 * under the class lock into proxy, expiresAt and renewAt. scheduleAttestation gates new runs on
 * prefs being set, backoff, renewal time and the inProgress flag, and queues work on the
 * single-thread executor. currentProxy returns the attested credential while it is unexpired and
 * the shared default otherwise. reportFailure drops a failing credential and forces a re-run at
 * most once a minute.
 */
package app.proxy;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.util.Base64;
import android.util.Log;

import java.util.TimeZone;

import java.io.EOFException;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import drataren.TaskRunner;

public abstract class ProxyAttestor {

    /**
     * Single worker thread, so tasks queued by scheduleAttestation and reportFailure run one after
     * another, never concurrently.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static final OkHttpClient client;

    /**
     * Set by the compare-and-set in scheduleAttestation, so a second request is not queued while
     * one is pending; nothing in this class clears it.
     */
    public static final AtomicBoolean inProgress;

    /**
     * Wall-clock millis before which scheduleAttestation starts nothing; 0 means no backoff.
     */
    public static volatile long backoffUntil;

    public static boolean enabled;

    /**
     * Wall-clock expiry of proxy in millis; currentProxy falls back to the default once it passes.
     */
    public static volatile long expiresAt;

    /**
     * elapsedRealtime millis before which reportFailure will not force another attestation; starts
     * at 0 so the first report always does.
     */
    public static long nextReportTime;

    /**
     * Must be assigned before attest or deferAttestation run, since both write to it without a
     * null check.
     */
    public static volatile SharedPreferences prefs;

    /**
     * Wall-clock millis after which scheduleAttestation treats the credential as due for renewal.
     */
    public static volatile long renewAt;

    /**
     * The attested credential, or null when none is valid; written together with expiresAt and
     * renewAt under the class lock.
     */
    public static volatile UpstreamProxy proxy;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectionPool(new ConnectionPool());
        // Auth calls go out directly, never through the proxies this class hands out.
        httpClientBuilder.proxy(Proxy.NO_PROXY);
        TimeUnit unit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(8L, unit);
        httpClientBuilder.readTimeout(12L, unit);
        httpClientBuilder.writeTimeout(20L, unit);
        client = httpClientBuilder.build();
        inProgress = new AtomicBoolean();
    }

    /**
     * Runs the whole attestation on the caller's thread and returns only after publishing a
     * credential or deferring; any other failure, including a ProxyFailureException carrying the
     * server's reason and retry delay, propagates to the caller.
     */
    public static void attest() throws ProxyFailureException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ParseException, JSONException {
        // Key attestation needs API 24, so older devices back off for one day (86400000 ms)
        // instead of failing.
        if (Build.VERSION.SDK_INT < 24) {
            deferAttestation(86400000L, "api_below_24");
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initialises the AndroidKeyStore before alias lookups.
        keyStore.load(null);
        // A rejected challenge is retried once with a fresh one; every other failure is rethrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                JSONObject challengeResponse = postJson("/v1/challenge", new JSONObject());
                // The challenge is Base64 text; it is signed in decoded form and the proof prefix
                // is prepended to it before signing.
                String challenge = challengeResponse.getString("challenge");
                String proofPrefix = challengeResponse.getJSONObject("proof_prefixes").getString("fenreren");
                // Whether the key already exists decides the path below: an existing key proves
                // itself by signature, a new key by its attestation chain.
                boolean hasKey = keyStore.containsAlias("fenreren.proxy.identity.v1");
                if (!hasKey) {
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                    // Purposes 12 are sign (4) plus verify (8); the decoded challenge is bound
                    // into the key's attestation certificate, which is why a new key needs no
                    // separate signature.
                    keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("fenreren.proxy.identity.v1", 12).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setAttestationChallenge(Base64.decode(challenge, 0)).setUserAuthenticationRequired(false).build());
                    keyPairGenerator.generateKeyPair();
                    // Reloaded so the freshly generated key and its chain are visible to the
                    // getKey and getCertificateChain calls that follow.
                    keyStore.load(null);
                }
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("fenreren.proxy.identity.v1", null);
                KeyInfo keyInfo = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore").getKeySpec(privateKey, KeyInfo.class);
                int sdkInt = Build.VERSION.SDK_INT;
                // From API 31 the security level must be trusted environment (1) or StrongBox (2);
                // earlier releases only offer the inside-secure-hardware flag.
                boolean hardwareBacked = sdkInt >= 31 ? keyInfo.getSecurityLevel() == 1 || keyInfo.getSecurityLevel() == 2 : keyInfo.isInsideSecureHardware();
                if (sdkInt >= 31) {
                    keyInfo.getSecurityLevel();
                }
                // A software-only key is not sent; attestation backs off for one day instead.
                if (!hardwareBacked) {
                    deferAttestation(86400000L, "software_key");
                    return;
                }
                Certificate[] certificateChain = keyStore.getCertificateChain("fenreren.proxy.identity.v1");
                StringBuilder keyHash = new StringBuilder();
                // Hex SHA-256 of the leaf certificate's encoded public key, 64 lowercase
                // characters; it is stored in prefs and sent as key_hash.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(certificateChain[0].getPublicKey().getEncoded())) {
                    keyHash.append(String.format(Locale.ROOT, "%02x", b & 255));
                }
                JSONObject credential;
                if (hasKey) {
                    JSONObject credentialRequest = new JSONObject().put("key_hash", keyHash.toString()).put("challenge", challenge).put("signature", sign(privateKey, proofPrefix, challenge));
                    try {
                        // Existing key: the server is asked for a credential using the hash and a
                        // signature over prefix plus challenge.
                        credential = postJson("/v1/credential", credentialRequest);
                    } catch (ProxyFailureException e) {
                        // Only a server that no longer knows the device triggers re-enrolment; any
                        // other reason is rethrown and handled by the outer retry check.
                        if (!e.reason.equals("device_not_enrolled")) {
                            throw e;
                        }
                        // A fresh challenge is fetched because the first one was already spent on
                        // the credential request.
                        JSONObject freshChallengeResponse = postJson("/v1/challenge", new JSONObject());
                        String freshChallenge = freshChallengeResponse.getString("challenge");
                        String freshProofPrefix = freshChallengeResponse.getJSONObject("proof_prefixes").getString("fenreren");
                        // Re-enrolment sends the existing key's chain plus a signature, since that
                        // chain was bound to an older challenge.
                        credential = postJson("/v1/enrol", buildEnrolBody(certificateChain, freshChallenge).put("signature", sign(privateKey, freshProofPrefix, freshChallenge)));
                    }
                } else {
                    // New key: the chain alone carries the proof, because its attestation already
                    // embeds this challenge.
                    credential = postJson("/v1/enrol", buildEnrolBody(certificateChain, challenge));
                }
                JSONObject proxyObject = credential.getJSONObject("proxy");
                // Only plain http proxies are accepted; the 0 delay passed with the exception
                // carries no retry wait.
                if (!proxyObject.getString("scheme").equals("http")) {
                    throw new ProxyFailureException(0L, "proxy_scheme_rejected");
                }
                String host = proxyObject.getString("host");
                int port = proxyObject.getInt("port");
                // A host containing a slash or a port outside 1..65535 is rejected before anything
                // is stored.
                if (host.isEmpty() || host.contains("/") || port < 1 || port > 65535) {
                    throw new ProxyFailureException(0L, "proxy_endpoint_rejected");
                }
                String username = proxyObject.getString("username");
                String password = proxyObject.getString("password");
                UpstreamProxy upstreamProxy = new UpstreamProxy(port, host, username, password);
                // expires_at must be UTC in exactly this form, for example 2030-01-01T00:00:00Z;
                // another layout throws ParseException.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                long time = simpleDateFormat.parse(credential.getString("expires_at")).getTime();
                long now = System.currentTimeMillis();
                // Renewal comes at least 60 s after now and never later than expiry; for example
                // renew_after_seconds 30 with expiry in one hour gives now + 60000, while expiry
                // 20 s away gives the expiry itself.
                long renewTime = Math.min(Math.max(60L, credential.getLong("renew_after_seconds")) * 1000 + now, time);
                // commit writes synchronously, so the credential is on disk before it is published
                // in memory; backoff is reset to 0 along with it.
                prefs.edit().putString("key_hash", keyHash.toString()).putString("host", host).putInt("port", port).putString("user", username).putString("password", password).putLong("expires", time).putLong("renew", renewTime).putLong("backoff", 0L).putBoolean("enrolled", true).commit();
                System.currentTimeMillis();
                // The four fields are swapped under the lock that reportFailure also holds, so a
                // failure report cannot interleave with them.
                synchronized (ProxyAttestor.class) {
                    expiresAt = time;
                    renewAt = renewTime;
                    backoffUntil = 0L;
                    proxy = upstreamProxy;
                }
                Log.i("MediaProxy", "Attested credential ready");
                return;
            } catch (ProxyFailureException e) {
                // The first attempt retries only on the three stale-challenge reasons; on the
                // second attempt every failure is rethrown.
                if (attempt != 0 || !e.reason.equals("challenge_expired") && !e.reason.equals("challenge_already_used")
                        && !e.reason.equals("unknown_challenge")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Sends payload as a JSON POST to the auth service and returns the parsed body of a 2xx
     * response; any non-2xx becomes a ProxyFailureException.
     */
    public static JSONObject postJson(String path, JSONObject payload) throws ProxyFailureException, IOException, JSONException {
        Request.Builder request = new Request.Builder();
        request.url("https://auth.relay-host.example".concat(path));
        String body = payload.toString();
        MediaType mediaType = MediaType.get("application/json");
        request.method("POST", RequestBody.create(body, mediaType));
        Request wrapper = request.build();
        // execute blocks the calling thread; connection failures surface as IOException.
        Response response = client.newCall(wrapper).execute();
        JSONObject result;
        try {
            // Only the first 65536 bytes are parsed. A longer or non-JSON body of a successful
            // response throws JSONException, after the response is closed.
            String text = response.peekBody(65536L).string();
            try {
                result = new JSONObject(text);
            } catch (JSONException e) {
                if (response.isSuccessful()) {
                    throw e;
                }
                // An unparsable error body becomes an empty object, so the reason below falls back
                // to internal_error.
                result = new JSONObject();
            }
            if (!response.isSuccessful()) {
                long retryAfter;
                try {
                    // Retry-After is read as whole seconds and turned into millis, so 30 gives
                    // 30000; a date form or any other non-number gives 0.
                    retryAfter = Long.parseLong(response.header("Retry-After", "0")) * 1000L;
                } catch (Exception e) {
                    retryAfter = 0L;
                }
                // The reason comes from the body's error field, for example challenge_expired,
                // which attest compares against.
                throw new ProxyFailureException(retryAfter, result.optString("error", "internal_error"));
            }
        } catch (Throwable e) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        response.close();
        return result;
    }

    /**
     * Queues an attestation task when prefs is set, no backoff applies and either force is set,
     * renewal is due or no credential exists; the inProgress compare-and-set is evaluated last, so
     * it is claimed only when every other condition already holds.
     */
    public static void scheduleAttestation(boolean force) {
        long now = System.currentTimeMillis();
        if (prefs != null && now >= backoffUntil && (force || now >= renewAt || proxy == null)
                && inProgress.compareAndSet(false, true)) {
            executor.execute(new TaskRunner(8));
        }
    }

    /**
     * True only when both are non-null and share user name and password; host and port are not
     * compared.
     */
    public static boolean sameEndpoint(UpstreamProxy first, UpstreamProxy second) {
        return (first == null || second == null || !first.username.equals(second.username) || !first.password.equals(second.password)) ? false : true;
    }

    /**
     * Signs the UTF-8 prefix bytes followed by the decoded challenge bytes with ECDSA over SHA-256
     * and returns the signature as unwrapped Base64.
     */
    public static String sign(PrivateKey privateKey, String prefix, String challenge) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(prefix.getBytes(StandardCharsets.UTF_8));
        signature.update(Base64.decode(challenge, 0));
        // Flag 2 is NO_WRAP, so the result has no line breaks inside the JSON string.
        return Base64.encodeToString(signature.sign(), 2);
    }

    /**
     * Lists each certificate of the chain, in chain order, as unwrapped Base64 DER alongside the
     * challenge.
     */
    public static JSONObject buildEnrolBody(Certificate[] chain, String challenge) throws CertificateEncodingException, JSONException {
        JSONArray jSONArray = new JSONArray();
        for (Certificate certificate : chain) {
            jSONArray.put(Base64.encodeToString(certificate.getEncoded(), 2));
        }
        return new JSONObject().put("challenge", challenge).put("chain", jSONArray);
    }

    /**
     * Reads proxy once into a local so the null check and the return see the same object.
     */
    public static UpstreamProxy currentProxy() {
        UpstreamProxy upstreamProxy = proxy;
        // A missing or expired credential yields a new default instance on each call, never null.
        return (upstreamProxy == null || System.currentTimeMillis() >= expiresAt) ? defaultProxy() : upstreamProxy;
    }

    /** The user name of the shared (not device-attested) proxy credential, e.g. defaultProxy(). */
    public static final String SHARED_USER = "PROXY_USERNAME";

    // Shared fallback endpoint used while no attested credential is valid.
    public static UpstreamProxy defaultProxy() {
        // Port 3128 with the shared user name; pickProxies and selectProxies recognise this
        // credential by the PROXY_USERNAME value.
        return new UpstreamProxy(3128, UpstreamProxy.fixedAddress("203.0.113.10"), "PROXY_USERNAME", "PROXY_PASSWORD");
    }

    /**
     * Called when a proxy credential failed. If it matches the attested one, that credential is
     * dropped; a forced attestation follows at most once per 60 s.
     */
    public static void reportFailure(UpstreamProxy upstreamProxy) {
        boolean matches;
        boolean shouldReschedule;
        long now;
        synchronized (ProxyAttestor.class) {
            // Comparing against the live field inside the lock avoids clearing a newer credential
            // published after the failing one.
            matches = sameEndpoint(proxy, upstreamProxy);
            if (matches) {
                proxy = null;
                expiresAt = 0L;
            }
            // Monotonic clock, so changes to the wall clock do not shorten or extend the 60 s
            // window.
            now = SystemClock.elapsedRealtime();
            shouldReschedule = now >= nextReportTime;
            if (shouldReschedule) {
                nextReportTime = now + 60000;
            }
        }
        if (matches && prefs != null) {
            // A TaskRunner with code 7 is queued on the executor, only when the current credential
            // was dropped and prefs is set.
            executor.execute(new TaskRunner(7));
        }
        if (shouldReschedule) {
            // Forced so it runs even before renewAt, though backoff and an already pending run
            // still stop it.
            scheduleAttestation(true);
        }
    }

    /**
     * Blocks attestation for delay millis from now.
     */
    public static void deferAttestation(long delay, String reason) {
        backoffUntil = System.currentTimeMillis() + delay;
        // apply writes asynchronously, unlike the commit used after a successful attestation.
        prefs.edit().putLong("backoff", backoffUntil).apply();
        Log.i("MediaProxy", "Attestation deferred: " + reason);
    }
}
