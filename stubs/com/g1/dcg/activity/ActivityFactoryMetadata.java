// Stand-in for the activity SDK's annotation describing a process-flow activity factory. Annotation only.
package com.g1.dcg.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityFactoryMetadata {
    String type();

    boolean dynamicInput() default false;

    boolean dynamicOutput() default false;

    boolean split() default false;

    boolean join() default false;

    boolean requireConfig() default false;
}
