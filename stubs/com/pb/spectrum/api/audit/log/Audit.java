// Stand-in for the host's audit annotation, read by the host's audit interceptor. Annotation only.
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    String module();

    boolean after() default false;

    AuditLogger.Level level() default AuditLogger.Level.INFO;

    String event();

    boolean exceptionConvertsToError() default false;

    String objectId() default "";

    String objectType() default "";

    String[] tags() default {};
}
