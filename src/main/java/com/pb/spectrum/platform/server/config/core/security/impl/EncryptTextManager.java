/*
 * Exposes text encoding as a JMX operation: a caller passes the text and an algorithm name, and
 * gets the encoded string.
 */
package com.pb.spectrum.platform.server.config.core.security.impl;

import com.pb.spectrum.common.encryption.CommonPasswordEncodingStrategy;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=EncryptTextManager", description = "EncryptText Manager")
public class EncryptTextManager {

    @ManagedOperation(description = "Encrypt Text")
    @ManagedOperationParameters(
            value = {
                    @ManagedOperationParameter(name = "Text", description = "Required field. String to encrypt."),
                    @ManagedOperationParameter(name = "Algorithm", description = "Required field. Algorithm to encrypt.")
            }
    )
    public String encryptString(String value, String algorithm) {
        // A new strategy is built on every call from the caller's algorithm name, so nothing is
        // shared between invocations.
        CommonPasswordEncodingStrategy encoding = new CommonPasswordEncodingStrategy(algorithm);
        return encoding.encode(value);
    }
}
