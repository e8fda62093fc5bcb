// Stand-in for the host's password encoding: AES (JDK) under a key made from the digest of the
// algorithm name (e.g. "SHA-256"), given as Base64; decode reverses encode. Not the host's scheme.
package com.pb.spectrum.common.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CommonPasswordEncodingStrategy {
    private final String algorithm;

    public CommonPasswordEncodingStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    public String encode(String value) {
        return Base64.getEncoder().encodeToString(apply(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)));
    }

    public String decode(String value) {
        return new String(apply(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private byte[] apply(int mode, byte[] input) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance(algorithm).digest(algorithm.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to apply " + algorithm, e);
        }
    }
}
