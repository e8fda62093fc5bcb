// Stand-in for the host's record of an installed module archive: where it is installed and the system
// properties it adds.
package com.g1.dcg.server.deploy.registry;

import java.util.Map;

public class ModuleInfo {
    private final String installPath;
    private final Map<String, String> systemProperties;

    public ModuleInfo(String installPath, Map<String, String> systemProperties) {
        this.installPath = installPath;
        this.systemProperties = systemProperties;
    }

    public String getInstallPath() {
        return installPath;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }
}
