// Stand-in for the host's group of version entries shown together under a label.
package com.pb.spectrum.platform.server.config.api.platform;

import com.g1.dcg.component.VersionInfo;

import java.util.List;

public record VersionGroup(String getLabel, List<VersionInfo> getVersionInfos) {
}
