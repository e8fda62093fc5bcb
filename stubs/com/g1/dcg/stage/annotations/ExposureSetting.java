// Stand-in for the stage SDK's web-service exposure setting of an annotated stage. Annotation only.
package com.g1.dcg.stage.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExposureSetting {
    String name();

    String value();
}
