// Stand-in for the host's annotation that drops a value cached by remote clients when the method
// runs; read by the host's remoting layer. Annotation only.
package com.pb.spectrum.api.remoting.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CachedManagerInvalidate {
    String cachedAttributeType();
}
