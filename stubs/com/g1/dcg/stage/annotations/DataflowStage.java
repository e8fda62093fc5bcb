// Stand-in for the stage SDK's annotation describing a stage class. Annotation only.
package com.g1.dcg.stage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataflowStage {
    String name();

    String licenseModule() default "";

    String version() default "";

    String stageInterface() default "";

    String serviceExposureSettings() default "";

    boolean isPalette() default false;

    boolean isService() default false;

    boolean isPassthrough() default false;

    boolean allowDynamicInputPorts() default false;

    boolean allowDynamicOutputPorts() default false;

    boolean isReportable() default false;

    boolean remotable() default false;

    ExposureSetting[] exposureSettings() default {};

    String[] tables() default {};

    Class<?> settingsClass() default DEFAULT_CLASS.class;

    /** The settings class of a stage that names none. */
    final class DEFAULT_CLASS {
    }
}
