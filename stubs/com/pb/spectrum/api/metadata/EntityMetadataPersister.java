// Stand-in for the host's metadata persister annotation: the entity class and name a persister
// handles and the graph transitions it declares.
package com.pb.spectrum.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityMetadataPersister {
    Class<?> entityClass();

    String entityName() default "*";

    MetadataTransition[] transitions() default {};
}
