// Stand-in for the host's contract of one validation rule.
package com.pb.spectrum.platform.server.common.validation;

public interface ValidationRule<T> {
    ValidationResults validate(T object);
}
