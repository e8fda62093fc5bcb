// Stand-in for the host's local-system configuration API.
package com.pb.spectrum.platform.server.config.api.system;

import java.util.List;

public interface LocalSystemConfigurationProvider {
    List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException;

    List<RootDirectory> getMountedRootDirectories() throws LocalSystemConfigurationException;

    boolean isMountsEnabled();
}
