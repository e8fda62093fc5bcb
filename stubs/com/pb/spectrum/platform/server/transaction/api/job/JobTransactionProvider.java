// Stand-in for the host's job transactions on the transaction server: keeps the ids of the nodes
// whose jobs it was told to clean up.
package com.pb.spectrum.platform.server.transaction.api.job;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JobTransactionProvider {
    private final List<String> cleanedUpNodes = new CopyOnWriteArrayList<>();

    public void cleanupJobs(String nodeId) throws JobTransactionException {
        cleanedUpNodes.add(nodeId);
    }

    public List<String> getCleanedUpNodes() {
        return cleanedUpNodes;
    }
}
