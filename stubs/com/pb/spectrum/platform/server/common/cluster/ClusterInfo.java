// Stand-in for the host's cluster information: the configuration server's address and its HTTP
// port, from settings (this machine by default); every server of the one-node cluster is there.
package com.pb.spectrum.platform.server.common.cluster;

import java.util.List;

public class ClusterInfo {
    /** How the cluster's HTTP endpoints are reached. */
    public class HttpInfo {
        public String getBaseUrl(String address) {
            return "http://" + address + ":" + httpPort;
        }
    }

    private String configurationAddress = "localhost";
    private int httpPort = 8080;
    private final HttpInfo httpInfo = new HttpInfo();

    public void setConfigurationAddress(String configurationAddress) {
        this.configurationAddress = configurationAddress;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getConfigurationAddress() {
        return configurationAddress;
    }

    public int getConfigurationPort() {
        return httpPort;
    }

    public String getTransactionAddress() {
        return configurationAddress;
    }

    public int getTransactionPort() {
        return httpPort;
    }

    public String getRuntimeAddress() {
        return configurationAddress;
    }

    public int getRuntimePort() {
        return httpPort;
    }

    public String getClusterAddress() {
        return configurationAddress;
    }

    /** A single server: no cluster and no seeds. */
    public boolean isClusterEnabled() {
        return false;
    }

    public List<String> getClusterSeeds() {
        return List.of();
    }

    public List<String> getClusterSeedsIP() {
        return List.of();
    }

    public HttpInfo getHttpInfo() {
        return httpInfo;
    }
}
