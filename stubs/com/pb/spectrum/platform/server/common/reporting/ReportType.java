// Stand-in for the host's report template origin: imported by a user or deployed with a product.
package com.pb.spectrum.platform.server.common.reporting;

public enum ReportType {
    Imported, Deployed
}
