// Stand-in for the host's transition annotation: a path in the text form
// "fromLabel-[relationshipType]->toLabel", what it serves (impact analysis, lineage or both), where
// it applies in a walk, and whether it is included or excluded for the given labels.
package com.pb.spectrum.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MetadataTransition {
    String transition();

    Type type() default Type.Both;

    Position position() default Position.Tail;

    Inclusion inclusion() default Inclusion.Include;

    String[] labels() default {};

    enum Type { Both, ImpactAnalysis, Lineage }

    enum Position { Tail, Head }
}
