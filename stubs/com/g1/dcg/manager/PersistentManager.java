// Stand-in for the host's persistent-manager annotation: marks a manager whose @PersistentAttribute
// fields the host stores under persistName. Annotation only.
package com.g1.dcg.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentManager {
    String persistName() default "";
}
