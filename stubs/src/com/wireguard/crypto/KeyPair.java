// Stand-in for the WireGuard Android library (not served): only the members the app calls.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

/** A Curve25519 key pair: a new random one, or the public key worked out from a private key (the JDK's X25519). */
public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(generatePrivate());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicOf(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static Key generatePrivate() {
        try {
            XECPrivateKey key = (XECPrivateKey) KeyPairGenerator.getInstance("X25519").generateKeyPair().getPrivate();
            // The JDK's raw random scalar is stored unclamped. The library clamps a new private
            // key's bits, so the stored bytes can differ while the derived public key matches.
            return Key.fromBytes(key.getScalar().orElseThrow());
        } catch (GeneralSecurityException | KeyFormatException e) {
            throw new IllegalStateException(e);
        }
    }

    /** X25519(private, 9): the public key, little-endian, as WireGuard writes it. */
    private static Key publicOf(Key privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("X25519");
            PrivateKey priv = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes()));
            PublicKey base = factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(priv);
            agreement.doPhase(base, true);
            return Key.fromBytes(agreement.generateSecret());
        } catch (GeneralSecurityException | KeyFormatException e) {
            throw new IllegalStateException(e);
        }
    }
}
