// Stand-in for the host's data schema: the tables a report or stage can read.
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataSchema implements Serializable {
    private final List<String> tables;

    public DataSchema(Collection<String> tables) {
        this.tables = new ArrayList<>(tables);
    }

    public List<String> getTables() {
        return tables;
    }
}
