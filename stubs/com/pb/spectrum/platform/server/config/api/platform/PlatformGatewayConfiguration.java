// Stand-in for the host's gateway settings: where the configuration, transaction and runtime
// servers listen, and whether the cluster is on.
package com.pb.spectrum.platform.server.config.api.platform;

public class PlatformGatewayConfiguration {
    private String configurationHost;
    private int configurationPort;
    private String transactionHost;
    private int transactionPort;
    private String runtimeHost;
    private int runtimePort;
    private boolean clusterEnabled;

    public String getConfigurationHost() {
        return configurationHost;
    }

    public void setConfigurationHost(String configurationHost) {
        this.configurationHost = configurationHost;
    }

    public void setConfigurationPort(int configurationPort) {
        this.configurationPort = configurationPort;
    }

    public String getTransactionHost() {
        return transactionHost;
    }

    public void setTransactionHost(String transactionHost) {
        this.transactionHost = transactionHost;
    }

    public void setTransactionPort(int transactionPort) {
        this.transactionPort = transactionPort;
    }

    public String getRuntimeHost() {
        return runtimeHost;
    }

    public void setRuntimeHost(String runtimeHost) {
        this.runtimeHost = runtimeHost;
    }

    public int getRuntimePort() {
        return runtimePort;
    }

    public void setRuntimePort(int runtimePort) {
        this.runtimePort = runtimePort;
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }
}
