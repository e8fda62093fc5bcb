// Stand-in for the host's product-data runtime: keeps the ids of the data it was told to delete.
package com.pb.spectrum.platform.server.runtime.api.datamanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductDataRuntimeProvider {
    private final List<String> deleted = new CopyOnWriteArrayList<>();

    public void deleteProductData(String id) {
        deleted.add(id);
    }

    public List<String> getDeleted() {
        return deleted;
    }
}
