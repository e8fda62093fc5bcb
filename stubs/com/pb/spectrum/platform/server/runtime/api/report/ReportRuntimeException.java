// Stand-in for the host's report runtime failure.
package com.pb.spectrum.platform.server.runtime.api.report;

public class ReportRuntimeException extends Exception {
}
