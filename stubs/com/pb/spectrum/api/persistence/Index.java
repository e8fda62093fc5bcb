// Stand-in for the host's annotation of a persisted index over fields of an entity. Annotation only.
package com.pb.spectrum.api.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String[] fields();
}
