// Stand-in for the host's service runtime failure.
package com.pb.spectrum.platform.server.runtime.api.service;

public class ServiceRuntimeException extends RuntimeException {
    public ServiceRuntimeException(String message) {
        super(message);
    }
}
