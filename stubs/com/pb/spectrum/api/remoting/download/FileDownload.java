// Stand-in for the host's download annotation: the host's download servlet serves the file the
// annotated method returns under this path. Annotation only.
package com.pb.spectrum.api.remoting.download;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FileDownload {
    String urlPath();
}
