// Stand-in for the host's view resource of a module archive: a file under its views folder, for a
// product of a product group, served from a location.
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;

public record CarViewResource(String product, String productGroup, String location, String path, String contents)
        implements Serializable {
    public String getProduct() {
        return product;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public String getLocation() {
        return location;
    }

    public String getContents() {
        return contents;
    }

    /** The path the resource is read back by. */
    public String toUrl() {
        return location + "/" + productGroup + "/" + product + path;
    }
}
