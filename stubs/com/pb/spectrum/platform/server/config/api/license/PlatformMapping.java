// Stand-in for the host's platform mapping, read with JAXB from its XML root element.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "platformMapping")
public class PlatformMapping implements Serializable {
}
