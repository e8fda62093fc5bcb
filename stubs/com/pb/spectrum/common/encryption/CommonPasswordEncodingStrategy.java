// Stand-in for the host's password encoding: a one-way digest with the JDK's MessageDigest for the
// algorithm named (e.g. "SHA-256"), given as Base64. Not the host's scheme.
package com.pb.spectrum.common.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CommonPasswordEncodingStrategy {
    private final String algorithm;

    public CommonPasswordEncodingStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    public String encode(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return Base64.getEncoder().encodeToString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown algorithm " + algorithm, e);
        }
    }
}
