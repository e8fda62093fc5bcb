// Stand-in for the host's audit annotation naming one extra value of an audit entry. Annotation only.
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AuditAdditionalData {
    String name();

    String value();
}
