// Stand-in for the host's transaction server history API: keeps the archive deployments it is handed.
package com.pb.spectrum.platform.server.transaction.api.history;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HistoryTransactionProvider {
    private final List<HistoryArchiveDeployment> deployments = new CopyOnWriteArrayList<>();

    public void deployArchive(HistoryArchiveDeployment deployment) {
        deployments.add(deployment);
    }

    public List<HistoryArchiveDeployment> getDeployments() {
        return deployments;
    }
}
