// Stand-in for the host's process-flow summary: name (its id), author and creation date.
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;

import java.util.Date;

public class ProcessFlowDescriptor extends FlowDescriptor {
    private String createdBy;
    private Date createdDate;

    public ProcessFlowDescriptor() {
        super(null);
    }

    public ProcessFlowDescriptor(String name, String createdBy, Date createdDate) {
        super(name);
        this.createdBy = createdBy;
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
