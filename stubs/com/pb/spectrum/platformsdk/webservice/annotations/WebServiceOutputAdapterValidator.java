// Stand-in for the platform SDK's marker of a web service output adapter validator class. Annotation only.
package com.pb.spectrum.platformsdk.webservice.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebServiceOutputAdapterValidator {
}
