// Stand-in for the host's API of the reporting data schema.
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;

public interface ReportDataSchemaProvider {
    DataSchema getDataSchema();
}
