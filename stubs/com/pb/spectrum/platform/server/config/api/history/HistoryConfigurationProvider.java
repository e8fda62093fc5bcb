// Stand-in for the host's history configuration API, the read side the core's manager extends.
package com.pb.spectrum.platform.server.config.api.history;

public interface HistoryConfigurationProvider {
}
