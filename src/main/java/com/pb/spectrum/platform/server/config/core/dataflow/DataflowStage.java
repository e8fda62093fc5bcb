/*
 * Persisted record that links one stage (its id, label and name) to the dataflow containing it and
 * to the set of that dataflow's versions in which the stage appears. The index on stageName
 * supports lookups of records by stage name, and @XmlType names the type for JAXB binding.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataflowStage")
@Indexes(
        {
                @Index (fields = "stageName")

        }
)
public class DataflowStage {

    // Version tag that the full constructor always puts into a new record's version set.
    private static final String LATEST_SAVED  = "LatestSaved";

    private String id;
    private String stageId;
    private String stageLabel;
    private String stageName;
    private DataflowDescriptor dataflow;
    private Set<String> versions;

    // No-argument constructor for frameworks that fill fields through setters. It leaves every
    // field null, including versions.
    public DataflowStage(){}

    public DataflowStage(String id, String stageLabel, String stageName, String stageId , DataflowDescriptor df )
    {
        this.id         = id;
        this.stageLabel = stageLabel;
        this.stageName = stageName;
        this.stageId = stageId;
        this.dataflow = df;
        // Creates a fresh mutable HashSet per record, so callers can add more version tags through
        // getVersions without affecting other records.
        this.versions = new HashSet<>();
        this.versions.add(DataflowStage.LATEST_SAVED);
    }

    public String getId() {
        return id;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public DataflowDescriptor getDataflow() {
        return dataflow;
    }

    public void setDataflow(DataflowDescriptor dataflow) {
        this.dataflow = dataflow;
    }

    public Set<String> getVersions() {
        return versions;
    }

    public void setVersions(Set<String> versions) {
        this.versions = versions;
    }

    @Override
    public String toString() {
        // Dereferences dataflow and versions, so both must be set before toString is called, for
        // example on a record built with the no-argument constructor.
        return "dataflowId=" + dataflow.getId() + " stageLabel=" + stageLabel + " stageName=" + stageName + " stageId" + stageId + " versions" + versions.size();
    }
}
