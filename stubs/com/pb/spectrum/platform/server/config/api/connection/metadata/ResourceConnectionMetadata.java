// Stand-in for the host's connection metadata of a CAR (rcm.xml): the connection types it brings.
package com.pb.spectrum.platform.server.config.api.connection.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resourceConnectionMetadata")
public class ResourceConnectionMetadata {
    @XmlElement(name = "connectionType")
    private List<String> connectionTypes = new ArrayList<>();

    public List<String> getConnectionTypes() {
        return connectionTypes;
    }
}
