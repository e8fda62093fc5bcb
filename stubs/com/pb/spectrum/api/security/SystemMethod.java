// Stand-in for the host's annotation that runs a method as the system user; read by the host's
// interceptor. Annotation only.
package com.pb.spectrum.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemMethod {
}
