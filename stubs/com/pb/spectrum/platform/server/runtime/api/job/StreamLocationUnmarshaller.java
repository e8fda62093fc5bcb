// Stand-in for the host's reader of a stage's data location from its settings XML: a child element
// url, or protocol, host, port and path; null when the settings name none.
package com.pb.spectrum.platform.server.runtime.api.job;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StreamLocationUnmarshaller {
    private final Element settings;

    public StreamLocationUnmarshaller(Element settings) {
        this.settings = settings;
    }

    public URL getUrl() throws MalformedURLException {
        String url = text("url");
        if (url != null) {
            return new URL(url);
        }
        String protocol = text("protocol");
        String port = text("port");
        return protocol == null ? null : new URL(protocol, text("host"), port == null ? -1 : Integer.parseInt(port), text("path"));
    }

    private String text(String name) {
        NodeList nodes = settings.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
