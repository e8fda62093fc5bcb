// Stand-in for the host's reporting failure.
package com.pb.spectrum.platform.server.common.reporting;

public class ReportException extends Exception {
}
