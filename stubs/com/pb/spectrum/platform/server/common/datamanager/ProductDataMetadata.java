// Stand-in for the host's product-data metadata: the id, product and component a product-data
// zip declares. Resource settings refer to extracted product data by a directory named
// "spd-<id>" in a path.
package com.pb.spectrum.platform.server.common.datamanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public record ProductDataMetadata(String getId, String getProduct, String getComponent) implements Serializable {
    private static final String DIRECTORY_PREFIX = "spd-";

    /** The ids of the "spd-<id>" directories named in a path (or several, split by ';'). */
    public static List<String> parseIdFromStringWithDirectory(String value) {
        List<String> ids = new ArrayList<>();
        if (value != null) {
            for (String segment : value.split("[/\\\\;]")) {
                if (segment.startsWith(DIRECTORY_PREFIX) && segment.length() > DIRECTORY_PREFIX.length()) {
                    ids.add(segment.substring(DIRECTORY_PREFIX.length()));
                }
            }
        }
        return ids;
    }
}
