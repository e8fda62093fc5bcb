/*
 * Watches cluster changes for Runtime nodes and asks the job transaction provider to clean up the
 * jobs of a removed node, using the node's id. start registers this listener with the cluster
 * configuration manager and stop unregisters it. Both setters must be called before start. Only
 * nodeRemoved acts; node additions, member additions and member removals are ignored.
 */
package com.pb.spectrum.platform.server.config.core.job;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterListener;
import com.pb.spectrum.platform.server.config.core.cluster.ClusterConfigurationManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobTransactionClusterListener implements ClusterListener {

  private static final Logger logger = LoggerFactory.getLogger(JobTransactionClusterListener.class);

  private JobTransactionProvider jobTransactionProvider;

  private ClusterConfigurationManager clusterConfigurationManager;

  public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
    this.jobTransactionProvider = jobTransactionProvider;
  }

  public void setClusterConfigurationManager(ClusterConfigurationManager clusterConfigurationManager) {
    this.clusterConfigurationManager = clusterConfigurationManager;
  }

  public void start() {
    this.clusterConfigurationManager.register(this, NodeType.Runtime);
  }

  public void stop() {
    this.clusterConfigurationManager.unregister(this);
  }

  @Override
  public void nodeAdded(ClusterNode clusterNode) {
    // Do nothing
  }

  @Override
  public void nodeRemoved(ClusterNode clusterNode) {
    // Catching here keeps a cleanup failure from leaving this callback. The failure is logged with
    // the node's string form and processing moves on.
    try {
      jobTransactionProvider.cleanupJobs(clusterNode.getId());
    } catch (JobTransactionException e) {
      logger.error("Exception during job cleanup: " + clusterNode);
    }
  }

  @Override
  public void memberAdded(ClusterNode clusterNode) {
    // Do nothing
  }

  @Override
  public void memberRemoved(ClusterNode clusterNode) {
    // Do nothing
  }


}
