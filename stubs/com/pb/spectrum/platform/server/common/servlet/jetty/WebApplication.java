// Stand-in for the host's deployed web application: the address of its WAR file.
package com.pb.spectrum.platform.server.common.servlet.jetty;

import java.net.URL;

public record WebApplication(URL getWarUrl) {
}
