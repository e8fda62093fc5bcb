/*
 * Signals a rejected maximum-malformed-records value and passes only a message to
 * SpectrumException.
 */
package com.pb.spectrum.platform.server.config.core.job.impl;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class InvalidMaximumMalformedRecordsException extends SpectrumException {

    public InvalidMaximumMalformedRecordsException(String message) {
        super(message);
    }
}
