// Stand-in for the host's cluster information: the configuration server's address and its HTTP
// port, from settings (this machine by default).
package com.pb.spectrum.platform.server.common.cluster;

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

    /** This node's address in the cluster: with one node, the configuration server's. */
    public String getClusterAddress() {
        return configurationAddress;
    }

    public int getConfigurationPort() {
        return httpPort;
    }

    public HttpInfo getHttpInfo() {
        return httpInfo;
    }
}
