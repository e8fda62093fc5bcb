// Stand-in for the host's remoting annotation: marks a manager method the host's remoting may call
// asynchronously. Annotation only.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemoteManagerMethod {
    boolean async() default false;
}
