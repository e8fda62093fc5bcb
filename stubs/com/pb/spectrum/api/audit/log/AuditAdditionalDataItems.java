// Stand-in for the host's audit annotation listing the extra values of an audit entry. Annotation only.
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditAdditionalDataItems {
    AuditAdditionalData[] value();
}
