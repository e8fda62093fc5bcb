// Stand-in for the platform's annotation of a file-server (stream server) class. Annotation only.
package com.pb.spectrum.api.fileserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StreamServer {
    String label();

    String name();

    boolean isInternal() default false;
}
