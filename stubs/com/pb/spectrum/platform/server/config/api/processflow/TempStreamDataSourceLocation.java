// Stand-in for the host's temporary stream location, whose URL the runtime picks.
package com.pb.spectrum.platform.server.config.api.processflow;

public class TempStreamDataSourceLocation extends StreamDataSourceLocation {
}
